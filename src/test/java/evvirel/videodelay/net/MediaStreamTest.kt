/*
 * Drives a SensorStream against a loopback MediaListener. The listener's sink puts each delivered
 * record, refusal and binding on a queue, so tests wait with next() or prove silence with a timed
 * poll. Streams arm, wait until connected and push frames. Wrong keys, replays and malformed
 * headers must never reach the sink. The last tests talk to the listener over raw sockets and call
 * MediaCipher directly.
 */
package evvirel.videodelay.net

import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.MediaDatagramHeader
import evvirel.videodelay.domain.MediaFraming
import evvirel.videodelay.domain.MediaFramingLimits
import evvirel.videodelay.domain.Ticks
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MediaStreamTest {
    private val records = LinkedBlockingQueue<Pair<ULong, String>>()
    private val refusals = LinkedBlockingQueue<EmplacementID>()
    private val bindings = LinkedBlockingQueue<EmplacementID>()
    private val listener = MediaListener.open(object : MediaListener.Sink {
        override fun record(emplacement: EmplacementID, header: MediaDatagramHeader, extendedSequence: ULong, plaintext: ByteArray) =
            records.put(extendedSequence to plaintext.decodeToString())

        override fun refused(emplacement: EmplacementID) = refusals.put(emplacement)

        override fun bound(emplacement: EmplacementID, from: java.net.InetAddress) = bindings.put(emplacement)
    }, bind = loopback)
    private val key = ByteArray(32) { it.toByte() }

    @AfterTest
    fun close() = listener.close()

    /**
     * arm only starts the connection. connected() then polls isConnected for up to 5 s, so later
     * pushes meet an open socket.
     */
    private fun SensorStream.armed(emplacement: EmplacementID, key: ByteArray) = apply {
        arm(loopback, listener.port, emplacement, key)
        connected()
    }

    @Test
    fun `an armed stream delivers its frames in order, and a stream under another key is refused`() {
        listener.setKey(key, EmplacementID.three)
        val stream = SensorStream({ Ticks(System.nanoTime()) }).armed(EmplacementID.three, key)
        stream.push("alpha".encodeToByteArray(), true, 1UL)
        stream.push("beta".encodeToByteArray(), false, 2UL)
        stream.push("gamma".encodeToByteArray(), false, 3UL)
        // Extended sequences start at 0 and count pushes; the third argument to push doesn't set
        // them.
        assertEquals(listOf(0UL to "alpha", 1UL to "beta", 2UL to "gamma"), List(3) { records.next() })
        assertEquals(EmplacementID.three, bindings.next())
        assertEquals(3UL, stream.counters().frames)

        // The same stream is re-armed under another key. The listener refuses emplacement three
        // and delivers nothing within 200 ms.
        stream.armed(EmplacementID.three, ByteArray(32) { 9 }).push("delta".encodeToByteArray(), true, 4UL)
        assertEquals(EmplacementID.three, refusals.next())
        assertNull(records.poll(200, TimeUnit.MILLISECONDS))
        stream.disarm()
        assertEquals(false, stream.isConnected)
    }

    @Test
    fun `an empty or oversized frame is dropped, and only a keyframe follows it`() {
        listener.setKey(key, EmplacementID.one)
        // The frame limit is 8 bytes, and "too large" is 9.
        val stream = SensorStream({ Ticks(System.nanoTime()) }, limits = MediaFramingLimits(8)).armed(EmplacementID.one, key)
        stream.push("late".encodeToByteArray(), false, 0UL)
        stream.push("key".encodeToByteArray(), true, 1UL)
        stream.push("too large".encodeToByteArray(), true, 2UL)
        stream.push(ByteArray(0), true, 3UL)
        stream.push("delta".encodeToByteArray(), false, 4UL)
        stream.push("key2".encodeToByteArray(), true, 5UL)
        // Sequences 1 and 5 show that every push takes a sequence number, dropped ones included.
        // Four pushes are dropped: "late" (no keyframe yet), the oversized frame, the empty frame,
        // and "delta", which follows a drop and isn't a keyframe.
        assertEquals(listOf(1UL to "key", 5UL to "key2"), List(2) { records.next() })
        assertEquals(2UL to 4UL, stream.counters().let { it.frames to it.dropped })
        stream.disarm()
    }

    @Test
    fun `a failed, moved or stalled connection is dialled again`() {
        val dials = LinkedBlockingQueue<Long>()
        val time = AtomicLong(0)
        val calls = AtomicLong(0)
        // The stream's clock is the time counter, moved by hand, while dial timestamps use real
        // nanoTime. The first dial throws so that the retry delay can be measured.
        ServerSocket(0, 50, loopback).use { silent ->
            val stream = SensorStream({ Ticks(time.get()) }, dialer = { host, _ ->
                dials.put(System.nanoTime())
                if (calls.incrementAndGet() == 1L) throw LinkFailure.Unreachable("not yet")
                Socket(host, silent.localPort)
            }).armed(EmplacementID.one, key)
            val (failed, redialled) = List(2) { dials.next() }
            assertTrue(redialled - failed >= 200_000_000, "the first redial waits 200 ms")

            // pathChanged dials again even though the link is up.
            stream.pathChanged()
            dials.next()
            stream.connected()
            // Nothing reads the silent socket, so the writer falls behind and frames are held back.
            val frame = ByteArray(4 shl 20)
            // Six 4 MiB frames fill the socket buffers. With the clock unmoved, no redial follows
            // in the next 100 ms.
            repeat(6) { stream.push(frame, true, 0UL) }
            assertNull(dials.poll(100, TimeUnit.MILLISECONDS))
            // Once the stream's clock jumps 2 s, the next push must lead to a fresh dial.
            time.set(2_000_000_000)
            stream.push(frame, true, 0UL)
            dials.next()
            stream.disarm()
        }
    }

    @Test
    fun `a replay from a second connection is dropped, as are a feed with no key and a malformed header`() {
        listener.setKey(key, EmplacementID.one)
        // Two records are sealed by hand for emplacement one, with sequences 0 and 1; only the
        // first is a keyframe.
        val sealed = MediaSealer(key).use { sealer ->
            List(2) { MediaRecords.sealFrame("frame $it".encodeToByteArray(), EmplacementID.one, it == 0, it.toUInt(), 0UL, sealer)!! }
        }
        Socket(loopback, listener.port).use { sender ->
            sender.getOutputStream().write(sealed[0] + sealed[1])
            assertEquals(listOf(0UL to "frame 0", 1UL to "frame 1"), List(2) { records.next() })
            val replay = sealed[1].copyOf()
            // Byte 3 holds the emplacement, as in the framing test, and the listener has no key
            // for emplacement two.
            val noKey = sealed[1].copyOf().also { it[3] = EmplacementID.two.ordinal.toByte() }
            // Each bad input goes on its own connection. The listener must close it, so read
            // returns -1 within the 5 s socket timeout.
            for (bytes in listOf(replay, noKey, ByteArray(MediaFraming.headerBytes))) Socket(loopback, listener.port).use { other ->
                other.soTimeout = 5_000
                other.getOutputStream().write(bytes)
                assertEquals(-1, other.getInputStream().read())
            }
            assertNull(records.poll(200, TimeUnit.MILLISECONDS))
            // Only the first connection ever bound.
            assertEquals(listOf(EmplacementID.one), bindings.toList())
        }
    }

    @Test
    fun `a connection that never binds is closed after the anonymous timeout`() {
        Socket(loopback, listener.port).use { idle ->
            idle.soTimeout = 10_000
            val started = System.nanoTime()
            assertEquals(-1, idle.getInputStream().read())
            // The close may come up to 100 ms before the nominal timeout and still pass.
            assertTrue(System.nanoTime() - started >= MediaLink.anonymousTimeout.nanoseconds - 100_000_000)
        }
    }

    @Test
    fun `a sealed record opens under its key only, and not once a byte changed`() {
        val header = MediaDatagramHeader(EmplacementID.four, 7U, 0, 1, true, 0UL, 5, 5 + MediaCipher.tagByteCount)
        // The record is 29 header bytes plus the sealed bytes, and seal returns its full length.
        val record = ByteArray(29 + header.sealedBytes)
        assertEquals(record.size, MediaCipher.seal("hello".encodeToByteArray(), header, 7, key, record))
        assertContentEquals("hello".encodeToByteArray(), MediaCipher.open(record, header, 7, key))
        assertNull(MediaCipher.open(record, header, 8, key))
        assertNull(MediaCipher.open(record, header, 7, ByteArray(32)))
        // Offsets 3 (in the header), 29 (the first sealed byte) and the last byte are each changed
        // in turn. Any one change makes open return null, so the header bytes are covered too.
        for (at in listOf(3, 29, record.size - 1)) {
            assertNull(MediaCipher.open(record.copyOf().also { it[at] = (it[at] + 1).toByte() }, header, 7, key))
        }
        assertNotNull(MediaOpener(key).use { it.open(record, header, 7UL) })
    }
}
