/*
 * Declares three zone levels, in ordinal order NORMAL, CAUTION, CRITICAL.
 */
package app.zaldavio.core

enum class SafetyZone { NORMAL, CAUTION, CRITICAL }
