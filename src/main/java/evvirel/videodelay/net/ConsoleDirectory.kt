package evvirel.videodelay.net

import evvirel.videodelay.domain.DiscoveredConsole
import evvirel.videodelay.domain.TXTRecord
import kotlin.uuid.Uuid

/**
 * The bookkeeping a [ConsoleBrowsing] keeps from what service discovery reports, written once so
 * both platforms keep it one way.
 *
 * Every read and write happens under one lock. Names are kept even after [clear].
 */
internal class ConsoleDirectory {
    private val lock = Any()
    private var endpoints = mapOf<Uuid, ConsoleEndpoint>()
    private var services = mapOf<String, Uuid>()
    private val names = mutableMapOf<Uuid, String>()

    /**
     * Rebuilds the directory from the adverts the platform collected, keeping the first advert
     * for each console, and returns the consoles sorted by name and then by identity.
     */
    fun update(adverts: List<ConsoleAdvert>): List<DiscoveredConsole> {
        val discovered = mutableListOf<DiscoveredConsole>()
        // Built in locals and only swapped in at the end, so readers never see a half-built map.
        val endpoints = mutableMapOf<Uuid, ConsoleEndpoint>()
        val services = mutableMapOf<String, Uuid>()
        for (advert in adverts) {
            // Adverts whose entries do not make a TXTRecord are skipped.
            val txt = TXTRecord(advert.entries) ?: continue
            // A later advert for the same console is dropped whole, so its service name does not
            // map to the console.
            if (txt.deviceID in endpoints) continue
            endpoints[txt.deviceID] = advert.endpoint
            services[advert.service] = txt.deviceID
            discovered += DiscoveredConsole(txt)
        }
        // Equal names are ordered by the upper-cased identity, so the order is the same on every
        // update.
        val consoles = discovered.sortedWith(compareBy({ it.name }, { it.deviceID.toString().uppercase() }))
        // Swapped in under the lock so lookups see one consistent set.
        synchronized(lock) {
            this.endpoints = endpoints
            this.services = services
            // Names are only added or overwritten, never removed.
            for (console in consoles) names[console.deviceID] = console.name
        }
        return consoles
    }

    /** Forgets the endpoints and services, for when browsing stops. */
    fun clear() = synchronized(lock) {
        endpoints = emptyMap()
        services = emptyMap()
    }

    fun endpoint(consoleID: Uuid) = synchronized(lock) { endpoints[consoleID] }

    fun name(consoleID: Uuid) = synchronized(lock) { names[consoleID] }

    fun consoleID(service: String) = synchronized(lock) { services[service] }
}
