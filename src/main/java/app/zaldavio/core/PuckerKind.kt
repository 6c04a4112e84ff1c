/*
 * Lists the four categories a PuckerEvent can carry in its kind field.
 */
package app.zaldavio.core

enum class PuckerKind { NEAR_CUTOUT, HARD_BRAKE, HARD_ACCEL, HIGH_SPEED }
