/*
 * Runs a TCP accept loop that gives each connection its own reader thread. Each reader parses
 * records, decrypts them with the key of the emplacement named in the record header, and passes
 * the plaintext to the Sink. State for each emplacement lives in a Feed guarded by lock: the
 * current opener, the highest extended sequence seen, and the one connection bound to it. A timer
 * closes any connection that never delivers an authenticated record. A newer sequence arriving on
 * another connection takes the emplacement over and closes the old connection.
 */
package evvirel.videodelay.net

import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.MediaDatagramHeader
import evvirel.videodelay.domain.MediaFraming
import evvirel.videodelay.domain.MediaFramingLimits
import evvirel.videodelay.domain.MediaFramingResult
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** Accepts encrypted media feeds and keeps them strictly emplacement-scoped. */
class MediaListener private constructor(
    private val server: ServerSocket,
    private val limits: MediaFramingLimits,
    private val sink: Sink,
    private val onFailed: (Throwable) -> Unit,
) : AutoCloseable {
    /**
     * Every callback runs on the connection's reader thread after lock is released; refused and
     * bound default to doing nothing.
     */
    interface Sink {
        fun record(
            emplacement: EmplacementID,
            header: MediaDatagramHeader,
            extendedSequence: ULong,
            plaintext: ByteArray,
        )

        fun refused(emplacement: EmplacementID) = Unit

        fun bound(emplacement: EmplacementID, from: InetAddress) = Unit
    }

    /**
     * Mutable state for one emplacement; every field is read and written only while holding lock.
     */
    private class Feed {
        var opener: MediaOpener? = null
        var highSequence: ULong = 0UL
        var hasReceived = false
        var connection: Socket? = null
    }

    private val lock = Any()
    /**
     * Holds one Feed per EmplacementID.allCases, so getValue finds an entry for any emplacement in
     * that list.
     */
    private val feeds = EmplacementID.allCases.associateWith { Feed() }
    private val connections = Collections.synchronizedSet(mutableSetOf<Socket>())
    private val closed = AtomicBoolean(false)
    private val permits = Semaphore(Accepting.maximumPending)

    val port: Int get() = server.localPort

    /**
     * Swaps the emplacement's key and restarts its sequence tracking, so the first record under
     * the new key is accepted whatever its number. The old opener and any retired socket are
     * closed after lock is released.
     */
    fun setKey(key: ByteArray?, emplacement: EmplacementID) {
        val (opener, socket) = synchronized(lock) {
            val feed = feeds.getValue(emplacement)
            val previous = feed.opener
            feed.opener = key?.let(::MediaOpener)
            feed.highSequence = 0UL
            feed.hasReceived = false
            // Only a cleared key drops the bound connection.
            val retired = if (key == null) feed.connection.also { feed.connection = null } else null
            previous to retired
        }
        opener?.close()
        socket?.let { runCatching { it.close() } }
    }

    private fun acceptLoop() {
        Accepting.loop(server, permits, closed::get, onFailed) { socket, permit ->
            MediaLink.configure(socket)
            connections.add(socket)
            try {
                // Closes the socket after MediaLink.anonymousTimeout unless it is bound to some
                // feed by then; dividing nanoseconds by 1_000_000 gives milliseconds, so
                // 5_000_000_000 ns becomes 5000 ms.
                LinkControlChannel.timers.schedule({
                    if (!isBound(socket)) runCatching { socket.close() }
                },
                    MediaLink.anonymousTimeout.nanoseconds / 1_000_000,
                    TimeUnit.MILLISECONDS)
                LinkControlChannel.thread("videodelay-media-read") { read(socket, permit) }
            } catch (error: Throwable) {
                // If the timer or reader thread cannot be started, the socket leaves connections
                // before the error propagates.
                connections.remove(socket)
                throw error
            }
        }
        // Once Accepting.loop returns, the whole listener is closed.
        close()
    }

    private fun read(socket: Socket, permit: Accepting.Permit) {
        try {
            val source = MediaRecords.Reader(socket.getInputStream(), limits)
            while (!closed.get()) {
                val length = source.next()
                // A negative length ends the stream, and any record that handle rejects also ends
                // this connection.
                if (length < 0 || !handle(source.buffer, length, socket, permit)) break
            }
        } catch (_: Exception) {
            // One bad, slow, or dropped sender may not evict the other feeds.
        }
            finally {
                // This cleanup runs however the loop ends, and it clears every feed binding held
                // by this socket before closing it.
                permit.release()
                connections.remove(socket)
                unbind(socket)
                runCatching { socket.close() }
            }
    }

    /**
     * Returns false to drop the connection. Decryption runs outside lock, so the later locked
     * blocks check again that setKey has not replaced the opener in the meantime.
     */
    private fun handle(record: ByteArray, length: Int, socket: Socket, permit: Accepting.Permit): Boolean {
        val header = when (val framed = MediaFraming.parse(record, 0, length, limits)) {
            is MediaFramingResult.success -> framed.header
            is MediaFramingResult.failure -> return false
        }
        val emplacement = header.emplacement
        val (opener, extendedSequence) = synchronized(lock) {
            val feed = feeds.getValue(emplacement)
            val opener = feed.opener ?: return false
            opener to MediaFraming.extend(header.sequence, feed.highSequence)
        }
        val plaintext = opener.open(record, 0, length, header, extendedSequence) ?: run {
            // Refusal is reported only while this opener is still current, so a key that changed
            // mid-decryption raises no refusal.
            val current = synchronized(lock) { feeds.getValue(emplacement).opener === opener }
            if (current) sink.refused(emplacement)
            return false
        }
        val (bindingEvent, previous) = synchronized(lock) {
            val feed = feeds.getValue(emplacement)
            if (feed.opener !== opener) return false
            val alreadyBound = feed.connection === socket
            // Example: with highSequence 10 and data already received, another socket sending 10
            // is rejected while 11 takes the emplacement over; the bound socket sending 9 is still
            // delivered but highSequence stays 10.
            if (!alreadyBound && feed.hasReceived && extendedSequence <= feed.highSequence) return false
            if (extendedSequence > feed.highSequence) feed.highSequence = extendedSequence
            feed.hasReceived = true
            val replaced = feed.connection
            feed.connection = socket
            (!alreadyBound) to replaced?.takeIf { it !== socket }
        }
        // A new binding releases this socket's permit, and the connection it displaced is closed
        // outside lock.
        if (bindingEvent) permit.release()
        previous?.let { runCatching { it.close() } }
        if (bindingEvent) sink.bound(emplacement, socket.inetAddress)
        sink.record(emplacement, header, extendedSequence, plaintext)
        return true
    }

    private fun isBound(socket: Socket) = synchronized(lock) { feeds.values.any { it.connection === socket } }

    /**
     * A socket can carry several emplacements, so every feed bound to it is cleared.
     */
    private fun unbind(socket: Socket) = synchronized(lock) {
        feeds.values.forEach { feed -> if (feed.connection === socket) feed.connection = null }
    }

    override fun close() {
        // compareAndSet lets close run only once, whether acceptLoop or the owner calls it.
        if (!closed.compareAndSet(false, true)) return
        runCatching { server.close() }
        // Iterating a synchronizedSet needs its monitor; closing each socket afterwards makes
        // blocked reads in its reader thread fail.
        val snapshot = synchronized(connections) {
            connections.toList().also { connections.clear() }
        }
        snapshot.forEach { runCatching { it.close() } }
        val openers = synchronized(lock) {
            feeds.values.mapNotNull { feed ->
                val opener = feed.opener
                feed.connection = null
                feed.opener = null
                opener
            }
        }
        openers.forEach(MediaOpener::close)
    }

    companion object {
        /**
         * The socket is bound before the accept thread starts, so a bind failure reaches the
         * caller. Port 0 picks an ephemeral port, readable from port, and a null address listens
         * on all local interfaces.
         */
        fun open(
            sink: Sink,
            onFailed: (Throwable) -> Unit = {},
            bind: InetAddress? = null,
            port: Int = 0,
            limits: MediaFramingLimits = MediaFramingLimits.standard,
        ): MediaListener {
            val server = ServerSocket()
            try {
                // reuseAddress must be set before bind to have a defined effect.
                server.reuseAddress = true
                server.bind(InetSocketAddress(bind, port))
            } catch (error: Exception) {
                runCatching { server.close() }
                throw error
            }
            val listener = MediaListener(server, limits, sink, onFailed)
            LinkControlChannel.thread("videodelay-media-accept") { listener.acceptLoop() }
            return listener
        }
    }
}
