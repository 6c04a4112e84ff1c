@file:JvmName("RiderIssueWireKt")

package app.zaldavio.core

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** A JSON primitive's string, or `null` for a JSON null (a primitive's `.content`
 *  would read the literal text `"null"`). Any other primitive returns its
 *  content. */
internal val JsonPrimitive.contentOrNull: String?
    get() = runCatching { if (this is JsonNull) null else content }.getOrNull()
