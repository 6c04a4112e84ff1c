/*
 * Keeps the adopted-device list in a StateFlow, loaded once from persistence when the store is
 * built and written back in full after each adopt or forget. Each change builds a new list,
 * publishes it to observers, then saves it.
 */
package app.zaldavio.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The durable, locally kept list of adopted Katas devices, stored as a JSON blob
 * through [KatasAdoptionPersistence].
 */
class KatasAdoptionStore(
    private val persistence: KatasAdoptionPersistence,
) {

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val listSerializer: KSerializer<List<AdoptedKatas>> = ListSerializer(AdoptedKatas.serializer())

    /**
     * This must stay below json and listSerializer, because loadList reads them while the store is
     * being constructed.
     */
    private val _adopted = MutableStateFlow(loadList())

    /** Adopted Katases, in adoption order (oldest first). */
    val adopted: StateFlow<List<AdoptedKatas>> = _adopted.asStateFlow()

    /** The primary Katas, or null when none adopted. Primary is simply the oldest. */
    val primary: AdoptedKatas? get() = _adopted.value.firstOrNull()

    fun isMine(deviceId: String): Boolean = _adopted.value.any { it.deviceId == deviceId }

    fun record(deviceId: String): AdoptedKatas? = _adopted.value.firstOrNull { it.deviceId == deviceId }

    fun adopt(deviceId: String, name: String, originalName: String, adoptedAt: Long = System.currentTimeMillis()) {
        val next = _adopted.value.toMutableList()
        val idx = next.indexOfFirst { it.deviceId == deviceId }
        // Adopting an id that is already present only renames it; its originalName, adoptedAt and
        // position stay the same.
        if (idx >= 0) next[idx] = next[idx].copy(name = name)
        else next.add(AdoptedKatas(deviceId, name, originalName, adoptedAt))
        _adopted.value = next
        save()
    }

    fun forget(deviceId: String) {
        _adopted.value = _adopted.value.filterNot { it.deviceId == deviceId }
        save()
    }

    private fun loadList(): List<AdoptedKatas> {
        val raw = persistence.load() ?: return emptyList()
        // Malformed or undecodable JSON gives an empty list instead of throwing.
        return runCatching { json.decodeFromString(listSerializer, raw) }.getOrDefault(emptyList())
    }

    private fun save() {
        // If encoding fails, null is handed to save.
        persistence.save(runCatching { json.encodeToString(listSerializer, _adopted.value) }.getOrNull())
    }
}
