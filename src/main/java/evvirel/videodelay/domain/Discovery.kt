/*
 * Turns a console advert's TXT entries into a DiscoveredConsole: the TXTRecord factory checks both
 * entries, and the secondary constructor copies its two fields.
 */
package evvirel.videodelay.domain

import kotlin.uuid.Uuid

/** What a console's advert carries in its TXT entries: its ID under `id`, its name under `name`. */
class TXTRecord private constructor(val deviceID: Uuid, val name: String) {
    companion object {
        /** The record, or null when the entries hold no valid ID or no name. */
        operator fun invoke(entries: Map<String, String>): TXTRecord? {
            // An id that Uuid.parse rejects gives null, just as a missing id does.
            val deviceID = entries["id"]?.let { runCatching { Uuid.parse(it) }.getOrNull() } ?: return null
            // A name that is empty or only whitespace is refused.
            val name = entries["name"]?.takeIf { it.isNotBlank() } ?: return null
            return TXTRecord(deviceID, name)
        }
    }
}

/** A console found on the network. */
data class DiscoveredConsole(val deviceID: Uuid, val name: String) {
    constructor(txt: TXTRecord) : this(txt.deviceID, txt.name)
}
