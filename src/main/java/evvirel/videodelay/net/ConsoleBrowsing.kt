package evvirel.videodelay.net

import evvirel.videodelay.domain.DiscoveredConsole
import kotlin.uuid.Uuid

/** How the phone finds the consoles on its network. */
interface ConsoleBrowsing {
    /** Begins browsing. */
    fun start()

    /** Stops browsing. */
    fun stop()

    /** Tells the browser what to do with what is found. */
    fun onChange(handler: (List<DiscoveredConsole>) -> Unit)

    /** Where [consoleID]'s listener is, for as long as its service is being advertised. */
    fun endpoint(consoleID: Uuid): ConsoleEndpoint?

    /** The name a console announced under, kept after it is no longer advertised. */
    fun name(consoleID: Uuid): String?

    /** The identity an advertisement names its service as. */
    fun consoleID(service: String): Uuid?
}
