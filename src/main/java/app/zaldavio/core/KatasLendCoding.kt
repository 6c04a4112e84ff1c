package app.zaldavio.core

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

/**
 * JSON codec for the Katas Lending `@Serializable` graph.
 *
 * One shared [json] so every model persists in a single canonical shape.
 * `encodeDefaults` makes defaults explicit so the field set is stable. Parsing is
 * tolerant: unknown keys are ignored, and encode/decode failures yield null instead
 * of throwing.
 */
object KatasLendCoding {

    /**
     * Stored or received JSON carrying extra fields still decodes.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Any failure becomes null, so callers cannot tell a bad value from a bad serializer.
     */
    fun <T> encode(serializer: SerializationStrategy<T>, value: T): String? =
        runCatching { json.encodeToString(serializer, value) }.getOrNull()

    fun <T> decode(deserializer: DeserializationStrategy<T>, s: String): T? =
        runCatching { json.decodeFromString(deserializer, s) }.getOrNull()
}
