package app.zaldavio.core

/** Which board to connect to unprompted: the last ridden one if it is among the candidates, otherwise the
 *  candidate with the strongest signal. Null when there are no candidates. */
object AutoConnect {
    fun choice(lastRiddenId: String?, candidates: List<Candidate>): String? {
        if (candidates.isEmpty()) return null
        // The last ridden board wins even if another candidate has a stronger signal.
        if (lastRiddenId != null && candidates.any { it.deviceId == lastRiddenId }) return lastRiddenId
        // On equal rssi, the first candidate in list order is chosen.
        return candidates.maxByOrNull { it.rssi }?.deviceId
    }

    data class Candidate(val deviceId: String, val rssi: Int)
}
