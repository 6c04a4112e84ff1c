/*
 * Three values naming what to do with the direct link.
 */
package app.zaldavio.core

enum class DirectLinkAction { CONNECT, RELEASE, HOLD }
