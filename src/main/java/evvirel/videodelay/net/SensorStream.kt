package evvirel.videodelay.net

import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.MediaFramingLimits
import evvirel.videodelay.domain.MediaSendGate
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * The TCP stream the sensor's encoded frames travel on, sealed record by record.
 *
 * Thread model: [push] runs on the encoder callback and never blocks, so the only
 * write it does is an offer to the connection's outbox; one writer thread per
 * connection drains it onto the socket. A [MediaSendGate] holds frames back while
 * earlier ones are still being written, and a failed or stalled connection is
 * dialled again on a media-dial thread.
 */
class SensorStream(
    private val clock: () -> Ticks,
    private val log: (String) -> Unit = {},
    private val limits: MediaFramingLimits = MediaFramingLimits.standard,
    private val dialer: (InetAddress, Int) -> Socket = { host, port -> MediaLink.dial(host, port) }
) {
    private val lock = Any()
    private var target: Target? = null
    private var connection: Connection? = null
    private var isReady = false
    private var generation = 0L
    private var attempts = 0
    // What the armed stream seals with.
    private var emplacement: EmplacementID? = null
    private var sealer: MediaSealer? = null
    // Decides which frames go out while earlier ones are still being written.
    private var gate = MediaSendGate()
    private var sequence = 0u

    // Copy of the key and emplacement last armed; re-arming with the same pair keeps
    // the sequence running instead of starting it over.
    private var armedKey: ByteArray? = null
    private var armedEmplacement: EmplacementID? = null
    private var bytesSent = 0L
    private var framesSent = 0uL
    private var framesDropped = 0uL
    private var sendFailures = 0uL
    private var scratch = ByteArray(0)

    /** Fraction of frames dropped at random, for testing loss. */
    @Volatile
    var dropRate: Double = 0.0

    fun arm(host: InetAddress, port: Int, emplacement: EmplacementID, key: ByteArray) {
        teardown()
        // An out-of-range port leaves the stream torn down and unarmed, with no error.
        if (port !in 1..65535) return
        val newSealer = MediaSealer(key)
        synchronized(lock) {
            target = Target(host, port)
            this.emplacement = emplacement
            sealer = newSealer
            val previousKey = armedKey
            // Keys are compared by content, so a fresh array holding the same bytes still counts
            // as the same series.
            val sameSeries = previousKey?.contentEquals(key) == true
                    && armedEmplacement == emplacement
            previousKey?.fill(0)
            // A private copy is kept so that zeroing it later never touches the caller's array.
            armedKey = key.copyOf()
            armedEmplacement = emplacement
            if (!sameSeries) sequence = 0u
            bytesSent = 0
            framesSent = 0u
            framesDropped = 0u
            sendFailures = 0u
            attempts = 0
            // A fresh gate restarts the held-back count along with the other session counters.
            gate = MediaSendGate()
        }
        dial(null)
    }

    fun disarm() {
        teardown()
        synchronized(lock) {
            armedKey?.fill(0)
            armedKey = null
            armedEmplacement = null
        }
    }

    /**
     * Quiesce and release: the target, connection and sealer are dropped under the
     * lock, and the connection and sealer are closed outside it.
     */
    private fun teardown() {
        // Bumping the generation here makes any in-flight dial, scheduled redial or writer notice
        // from the old connection a no-op.
        val (connectionToClose, sealerToClose) = synchronized(lock) {
            val currentConnection = connection
            val currentSealer = sealer
            connection = null
            target = null
            emplacement = null
            sealer = null
            isReady = false
            generation += 1
            gate.restart()
            currentConnection to currentSealer
        }
        connectionToClose?.close()
        sealerToClose?.close()
    }

    data class Counters(val bytes: Long, val frames: ULong, val dropped: ULong)

    fun counters(): Counters = synchronized(lock) {
        /**
         * Dropped frames include those the gate held back, not only oversized or unsealable ones.
         */
        Counters(bytesSent, framesSent, framesDropped + gate.skipped)
    }

    val isConnected: Boolean
        get() = synchronized(lock) { isReady }

    private fun dial(expected: Long?) {
        // A null expected generation dials unconditionally, as arm does; a redial passes the
        // generation it scheduled under and gives up if anything has bumped it since.
        val (currentTarget, gen, old) = synchronized(lock) {
            if (expected != null && expected != generation) return
            val currentTarget = target ?: return
            // Bumping the generation makes late notices from the old connection stale.
            val old = connection
            generation += 1
            connection = null
            isReady = false
            // A new socket is a fresh pipe: the old one's unreported sends must not
            // throttle it.
            gate.restart()
            Triple(currentTarget, generation, old)
        }
        old?.close()
        // Connecting blocks, so it runs on its own thread and never on the caller's.
        LinkControlChannel.thread("videodelay-media-dial") {
            val socket = try {
                dialer(currentTarget.host, currentTarget.port)
            } catch (e: Exception) {
                log("media stream: ${(e as? LinkFailure)?.toString() ?: Sockets.describe(e)}")
                redial(gen)
                return@thread
            }
            // A refused buffer size is ignored and the socket keeps its default.
            runCatching { socket.sendBufferSize = sendBufferBytes }
            val connection = Connection(socket, gen)
            val current = synchronized(lock) {
                // If the stream was torn down, re-armed or redialled while this connect was in
                // flight, the new socket is stale and is closed instead of installed.
                if (gen != generation) return@synchronized false
                this.connection = connection
                isReady = true
                attempts = 0
                true
            }
            if (!current) {
                runCatching { socket.close() }
                return@thread
            }
            connection.start()
            log("media stream up to ${currentTarget.host.hostAddress}:${currentTarget.port}")
        }
    }

    private fun failed(connection: Connection, error: IOException) {
        // Only a current, not yet closed connection is counted, logged and redialled.
        val current = synchronized(lock) {
            // A connection closed by teardown or a redial may still report its write error; that
            // report is ignored.
            val valid = connection.generation == generation && !connection.closed
            if (valid) sendFailures += 1u
            valid
        }
        connection.close()
        if (!current) return
        log("media stream: ${Sockets.describe(error)}")
        redial(connection.generation)
    }

    private fun redial(failedGeneration: Long) {
        val (expected, delay) = synchronized(lock) {
            if (failedGeneration != generation || target == null) return
            connection = null
            isReady = false
            generation += 1
            // Step through the delays, staying on the last one.
            val delay = redialDelaysMs[min(attempts, redialDelaysMs.size - 1)]
            attempts += 1
            generation to delay
        }
        LinkControlChannel.timers.schedule({ dial(expected) }, delay, TimeUnit.MILLISECONDS)
    }

    private fun processed(generation: Long) {
        synchronized(lock) {
            if (generation == this.generation) gate.noteProcessed()
        }
    }

    fun push(frame: ByteBuffer, isKeyframe: Boolean, sensorMicroseconds: ULong) {
        var wire: ByteArray? = null
        var sentConnection: Connection? = null
        var stalled: Connection? = null
        synchronized(lock) {
            // The sequence advances for every frame, sent or not, so frames that are
            // not sent show up as gaps.
            val currentConnection = connection
            val currentEmplacement = emplacement
            val currentSealer = sealer
            if (currentEmplacement == null || currentSealer == null) return
            val seq = sequence.also { sequence += 1u }
            if (currentConnection == null || !isReady) return
            // Simulated loss, off unless dropRate is set.
            if (dropRate > 0 && Math.random() < dropRate) return
            val now = clock()
            if (!gate.admit(isKeyframe, now)) {
                val skipped = gate.skipped
                // Logs the first held-back frame and then every 30th, e.g. 1, 30, 60, to keep the
                // log quiet during a long stall.
                if (skipped == 1uL || skipped % 30uL == 0uL) {
                    log("link not keeping up: $skipped frames held back this session, " +
                        "${gate.framesInFlight} still with the stack")
                }
                // A backlog older than stalledAfter marks this connection as stalled.
                if (gate.queueAge(now) > stalledAfter) stalled = currentConnection
                return@synchronized
            }
            // Empty frames and frames over the ceiling are dropped and logged; a
            // frame that cannot be sealed is dropped as well.
            val frameLength = frame.remaining()
            if (frameLength == 0 || frameLength > limits.maxFrameBytes) {
                gate.interrupt()
                framesDropped += 1u
                log("frame too large for the link: $frameLength bytes, ceiling " +
                    "${limits.maxFrameBytes}; $framesDropped dropped this session")
                return
            }
            // The scratch buffer only grows, at least doubling: at 1000 bytes, a 1500-byte frame
            // grows it to 2000. It is only used under the lock, so one buffer serves all frames.
            if (scratch.size < frameLength) {
                scratch = ByteArray(max(frameLength, scratch.size * 2))
            }
            // Reading through a duplicate leaves the caller's buffer position and limit untouched.
            frame.duplicate().get(scratch, 0, frameLength)
            val sealedRecord = MediaRecords.sealFrame(scratch, currentEmplacement, isKeyframe,
                seq, sensorMicroseconds, currentSealer, limits = limits, offset = 0, length = frameLength)
            if (sealedRecord == null) {
                gate.interrupt()
                framesDropped += 1u
                return
            }
            gate.noteSent(now)
            framesSent += 1u
            bytesSent += sealedRecord.size.toLong()
            wire = sealedRecord
            sentConnection = currentConnection
        }
        // Closing the socket and dialling happen outside the lock.
        stalled?.let {
            stalledConnection(it, "nothing written for ${stalledAfter.seconds} s")
        }
        val outgoing = wire ?: return
        // Hand the record to the writer thread; push never writes to the socket itself.
        sentConnection?.outbox?.offer(outgoing)
    }

    /**
     * The network path under the stream may have changed: the current connection is
     * torn down and dialled anew. A no-op when nothing is connected.
     */
    fun pathChanged() {
        val currentConnection = synchronized(lock) { connection } ?: return
        stalledConnection(currentConnection, "the network changed")
    }

    /** A connection killed for stalling is dialled again at once, with the backoff reset. */
    private fun stalledConnection(connection: Connection, why: String) {
        val expected = synchronized(lock) {
            if (connection.generation != generation || target == null) return
            this.connection = null
            isReady = false
            attempts = 0
            generation += 1
            // The new generation is returned so dial's expected check passes for this call only.
            generation
        }
        log("media stream: $why, dialling again")
        connection.close()
        dial(expected)
    }

    fun push(frame: ByteArray, isKeyframe: Boolean, sensorMicroseconds: ULong) {
        push(ByteBuffer.wrap(frame), isKeyframe, sensorMicroseconds)
    }

    private inner class Connection(val socket: Socket, val generation: Long) {
        val outbox = LinkedBlockingQueue<ByteArray>()

        /** Set, then the outbox is cleared and the writer is woken, exactly once. */
        @Volatile
        var closed = false

        fun start() {
            LinkControlChannel.thread("videodelay-media-write") { writeLoop() }
        }

        fun close() {
            if (closed) return
            closed = true
            // Whatever is still queued is dropped with the socket.
            outbox.clear()
            // The empty record is the wake-up marker; a real sealed record is never empty, so the
            // writer exits on it.
            outbox.offer(ByteArray(0)) // wake a writer parked on poll
            runCatching { socket.close() }
        }

        /**
         * Drains the outbox onto the socket until the connection is closed or an
         * empty record arrives; a failed write is reported through [failed].
         */
        private fun writeLoop() {
            val output = try {
                socket.getOutputStream()
            } catch (e: IOException) {
                failed(this, e)
                return
            }
            while (!closed) {
                val wire = try {
                    // The one-second timeout lets the loop re-check closed even if no record ever
                    // arrives.
                    outbox.poll(1, TimeUnit.SECONDS) ?: continue
                } catch (e: InterruptedException) {
                    return
                }
                if (closed || wire.isEmpty()) return
                try {
                    output.write(wire)
                    output.flush()
                } catch (e: IOException) {
                    failed(this, e)
                    return
                }
                // Report the flushed frame to the gate.
                processed(generation)
            }
        }
    }

    private class Target(val host: InetAddress, val port: Int)

    companion object {
        // Delays before each redial attempt, in milliseconds.
        internal val redialDelaysMs = longArrayOf(200, 500, 1_000, 2_000)

        /** The send buffer size requested for each media socket (384 KiB). */
        const val sendBufferBytes = 384 * 1024

        /** A link dying silently is detected by age, not by an error message. */
        val stalledAfter = TickSpan.seconds(1.5)

        /** Nanoseconds to microseconds, rounding halves away from zero. */
        fun microseconds(nanoseconds: Long): ULong {
            // Positive example: 1500 ns gives 2 µs and 1499 ns gives 1 µs; negative input is
            // rounded on its magnitude, so -1500 ns gives -2 before conversion.
            val micros = if (nanoseconds >= 0L) (nanoseconds + 500) / 1000 else -((-nanoseconds + 500) / 1000)
            return micros.toULong()
        }
    }
}
