/*
 * Names the readings a voice Report intent can ask for, one constant each.
 */
package app.zaldavio.core

enum class VoiceReportField { SPEED, BATTERY, RANGE, TEMPERATURE, STATUS }
