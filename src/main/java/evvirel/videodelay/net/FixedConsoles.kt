package evvirel.videodelay.net

import evvirel.videodelay.domain.DiscoveredConsole

import kotlin.uuid.Uuid

/**
 * A [ConsoleBrowsing] over a fixed list of adverts, with nothing browsed on the network.
 *
 * @param adverts The adverts reported on [start].
 */
internal class FixedConsoles(private val adverts: List<ConsoleAdvert>) : ConsoleBrowsing {
    private val directory = ConsoleDirectory()

    /**
     * Volatile so a handler set on one thread is seen by start and stop on another.
     */
    @Volatile private var handler: (List<DiscoveredConsole>) -> Unit = {}

    /**
     * Adverts are reported only to the current handler; if onChange has not been called yet, they
     * are dropped.
     */
    override fun start() = handler(directory.update(adverts))

    override fun stop() {
        directory.clear()
        handler(emptyList())
    }

    override fun onChange(handler: (List<DiscoveredConsole>) -> Unit) {
        this.handler = handler
    }

    override fun endpoint(consoleID: Uuid): ConsoleEndpoint? = directory.endpoint(consoleID)
    override fun name(consoleID: Uuid): String? = directory.name(consoleID)
    override fun consoleID(service: String): Uuid? = directory.consoleID(service)
}
