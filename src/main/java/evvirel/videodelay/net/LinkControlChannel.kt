package evvirel.videodelay.net

import evvirel.videodelay.domain.KeyMaterial
import evvirel.videodelay.domain.LinkMessage
import evvirel.videodelay.domain.LinkTimeouts
import evvirel.videodelay.domain.TickSpan

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import org.bouncycastle.tls.TlsClientProtocol
import org.bouncycastle.tls.TlsProtocol

/**
 * The established control channel over a TLS connection: framing, TLS shutdown and inbound
 * dispatch live here.
 *
 * Outbound messages go through [send]; with `thenStop` the message is written and the channel
 * then closes gracefully. Every stop records a reason, and the close is reported once.
 */
class LinkControlChannel(
    private val socket: Socket,
    private val tls: TlsProtocol,
    val negotiated: LinkTls.Negotiated,
) {
    val remoteAddress: InetAddress get() = socket.inetAddress
    val remoteSocketAddress: SocketAddress get() = socket.remoteSocketAddress

    private sealed interface Outgoing {
        class Frame(val bytes: ByteArray, val thenStop: Boolean) : Outgoing
        data object Stop : Outgoing
    }

    private val outbox = LinkedBlockingQueue<Outgoing>()
    private val lock = Any()
    private var started = false
    private var stopped = false
    private var stopReason: String? = null
    private val closedReported = AtomicBoolean(false)
    @Volatile private var draining = false
    @Volatile private var messageHandler: (LinkMessage) -> Unit = {}
    @Volatile private var closedHandler: (String?) -> Unit = {}

    val isOpen: Boolean get() = synchronized(lock) { !stopped }

    /** Starts the reader and writer threads exactly once. */
    fun start(onMessage: (LinkMessage) -> Unit, onClosed: (String?) -> Unit) {
        val stopAlreadyRequested = synchronized(lock) {
            if (started) return
            started = true
            messageHandler = onMessage
            closedHandler = onClosed
            stopped
        }
        // A stop requested before start could not report the close, since it was not started yet;
        // report it now and start no threads.
        if (stopAlreadyRequested) {
            reportClosed()
            return
        }
        thread("videodelay-control-read") { readLoop() }
        thread("videodelay-control-write") { writeLoop() }
    }

    /** Enqueues one message for delivery, in order. False if the channel is stopped or the message will not frame. */
    fun send(message: LinkMessage, thenStop: Boolean = false): Boolean {
        val frame = ControlFraming.frame(message)
        if (frame == null) {
            // A requested stop still happens even though the message cannot be sent.
            if (thenStop) stop()
            return false
        }
        // Enqueueing under the same lock as markStopped means no frame can land behind the Stop
        // marker, so Stop is always the last item the writer takes.
        return synchronized(lock) {
            if (stopped) false else {
                outbox.put(Outgoing.Frame(frame, thenStop))
                true
            }
        }
    }

    /** Stops the channel: clears its queue, closes the socket and reports the close. */
    fun stop(reason: String? = null) {
        if (!markStopped(reason)) return
        // Closing the socket unblocks a reader waiting in read; its exception then reaches stop,
        // which ignores it as a repeat.
        runCatching { socket.close() }
        reportClosed()
    }

    /** Idempotent: only the first stopping caller's reason is recorded. */
    private fun markStopped(reason: String?): Boolean = synchronized(lock) {
        if (stopped) false else {
            stopped = true
            stopReason = reason
            // Unsent frames are dropped; the Stop marker wakes a writer blocked in take.
            outbox.clear()
            outbox.put(Outgoing.Stop)
            true
        }
    }

    private fun reportClosed() {
        val (isStarted, reason) = synchronized(lock) { started to stopReason }
        // The compareAndSet keeps the close report to one call. A stop before start reports
        // nothing here; start reports it instead.
        if (isStarted && closedReported.compareAndSet(false, true)) closedHandler(reason)
    }

    // --- reader ---

    private fun readLoop() {
        val reader = ControlFraming.Reader(tls.inputStream)
        val reason = try {
            readUntilEnd(reader)
        } catch (e: Exception) {
            Sockets.describe(e)
        }
        // After a graceful close this reads away what the peer still sends, for a bounded time,
        // before the socket closes.
        if (draining) {
            drain()
            runCatching { socket.close() }
        }
        // After a graceful close the channel is already stopped, so this reason is not recorded
        // and the close is not reported twice.
        stop(reason)
    }

    /** Null means the channel was stopped. */
    private fun readUntilEnd(reader: ControlFraming.Reader): String? {
        while (true) {
            // While draining, the loop keeps reading after the stop so the TLS input is consumed,
            // but inbound messages are no longer dispatched.
            if (synchronized(lock) { stopped } && !draining) return null
            when (val read = reader.next()) {
                is ControlFraming.Read.Message ->
                    if (!draining) messageHandler(read.message)
                is ControlFraming.Read.Unreadable -> Unit
                ControlFraming.Read.End ->
                    return "the peer closed the channel"
                is ControlFraming.Read.Lost ->
                    return "framing lost: ${read.reason}"
            }
        }
    }

    private fun drain() {
        runCatching {
            // This bounds each blocked read; the 2 000 ms timer in closeGracefully bounds the
            // whole drain.
            socket.soTimeout = drainTimeoutMs
            val input = socket.getInputStream()
            val sink = ByteArray(4096)
            val end = System.nanoTime() + drainTimeoutMs * 1_000_000L
            // The loop ends on EOF, on the deadline, or when a read times out or the socket
            // closes, which runCatching absorbs. The deadline is checked only between reads, so
            // one blocked read can run up to the socket timeout past it.
            while (System.nanoTime() < end && input.read(sink) >= 0) Unit
        }
    }

    // --- writer ---

    private fun writeLoop() {
        val output = tls.outputStream
        try {
            while (true) {
                when (val next = outbox.take()) {
                    Outgoing.Stop -> return
                    is Outgoing.Frame -> {
                        // Only this thread writes to the TLS output, so frames never interleave.
                        output.write(next.bytes)
                        output.flush()
                        if (next.thenStop) {
                            closeGracefully()
                            return
                        }
                    }
                }
            }
        } catch (e: Exception) {
            stop(Sockets.describe(e))
        }
    }

    /**
     * The orderly exit for a decided stop: the terminal frame has just been written, so stop
     * enqueueing, send close_notify, half-close the write side so the peer sees a clean EOF, and
     * let the reader drain while a timer thread force-closes the socket after a deadline.
     */
    private fun closeGracefully() {
        // If another path already stopped the channel, its reason stands and no close_notify is
        // sent.
        if (!markStopped(null)) return
        draining = true
        runCatching { tls.close() }
        runCatching { socket.shutdownOutput() }
        // This force-close ends the drain if the peer never closes its side.
        timers.schedule({ runCatching { socket.close() } }, 2_000L, TimeUnit.MILLISECONDS)
        // Reported now; the reader may still be draining.
        reportClosed()
    }

    companion object {
        const val drainTimeoutMs = 1_000

        /** Deadline timers run on a dedicated daemon thread. */
        internal val timers: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "videodelay-link-deadlines").apply { isDaemon = true }
        }

        /**
         * Dials and completes the TLS handshake, returning the ready channel. Blocking — call off
         * the UI thread.
         *
         * [deadline] covers both the connect and the handshake. A watchdog closes the socket when
         * it expires; its cancel must win before the socket is handed to the channel, so an
         * expiring deadline can never tear down a returned link. On failure the socket is closed
         * and the failure is diagnosed ([LinkFailure]); the pairing key and client are always
         * zeroized.
         */
        @Throws(LinkFailure::class)
        fun dial(
            host: InetAddress,
            port: Int,
            material: KeyMaterial,
            deadline: TickSpan = LinkTimeouts.handshake,
            socketFactory: () -> Socket = { Socket() },
        ): LinkControlChannel {
            val key = PSKDerivation.pairingKey(material)
            val socket = socketFactory()
            // A sub-millisecond deadline would truncate to 0 ms; for example 500 µs becomes 1 ms,
            // so the watchdog still runs after a delay.
            val deadlineMs = (deadline.nanoseconds / 1_000_000).coerceAtLeast(1)
            val started = System.nanoTime()
            val timedOut = AtomicBoolean(false)
            val watchdog = timers.schedule({
                timedOut.set(true)
                runCatching { socket.close() }
            }, deadlineMs, TimeUnit.MILLISECONDS)
            var tcpUp = false
            var client: LinkTls.Client? = null
            try {
                return try {
                    // With a 5 000 ms deadline and 1 200 ms elapsed, the connect gets 3 800 ms. At
                    // least 1 ms is passed, because a timeout of 0 means no timeout.
                    socket.connect(InetSocketAddress(host, port), remainingMs(deadlineMs, started))
                    tcpUp = true
                    Sockets.configure(socket)
                    // Each handshake read is limited to the time left on the deadline.
                    socket.soTimeout = remainingMs(deadlineMs, started)
                    val peer = LinkTls.Client(key, material.consoleID).also { client = it }
                    val protocol = TlsClientProtocol(Sockets.tlsInput(socket), Sockets.tlsOutput(socket))
                    protocol.connect(peer)
                    // The established channel reads with no timeout; the reader thread blocks
                    // until data, EOF or close.
                    socket.soTimeout = 0
                    // A false cancel means the watchdog is firing (or has fired), so the socket may
                    // already be closed and must not be returned.
                    if (!watchdog.cancel(false) || timedOut.get()) {
                        throw SocketTimeoutException("deadline")
                    }
                    LinkControlChannel(
                        socket,
                        protocol,
                        peer.negotiated ?: error("handshake completed with nothing negotiated"),
                    )
                } catch (failure: Throwable) {
                    watchdog.cancel(false)
                    runCatching { socket.close() }
                    // tcpUp and timedOut let the diagnosis tell a connect failure, a handshake
                    // failure and an expired deadline apart.
                    throw LinkFailure.diagnose(failure, tcpUp, timedOut.get(), deadline.seconds)
                }
            } finally {
                // This runs on success too, so the key is zeroed once the channel holds the
                // negotiated session.
                key.fill(0)
                client?.wipe()
            }
        }

        /**
         * The upper bound keeps a very long deadline from overflowing Int.
         */
        private fun remainingMs(deadlineMs: Long, startedNs: Long): Int =
            (deadlineMs - (System.nanoTime() - startedNs) / 1_000_000).coerceIn(1, Int.MAX_VALUE.toLong()).toInt()

        internal fun thread(name: String, body: () -> Unit): Thread =
            Thread(body, name).apply {
                // Daemon threads do not keep the JVM alive on exit.
                isDaemon = true
                start()
            }
    }
}
