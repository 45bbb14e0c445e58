/*
 * Checks the media framing helpers and the send gate. A header written into a record parses back
 * unchanged from any offset, and each malformed or over-limit variant parses to a failure.
 * Sequences extend from 32 to 64 bits around a reference, and nonces stay distinct. The gate's
 * admission, backlog age and skip count follow a scripted timeline.
 */
package evvirel.videodelay.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class MediaFramingTest {
    private val limits = MediaFramingLimits(100)
    /**
     * Frame bytes 100 and sealed bytes 116 sit exactly at the limits, since 101 and 117 are
     * refused below. The sequence is two short of the 32-bit wrap.
     */
    private val header = MediaDatagramHeader(EmplacementID.two, 0xFFFF_FFFEu, 0, 1, true, 1_234_567UL, 100, 116)

    private fun record(header: MediaDatagramHeader) =
        ByteArray(MediaFraming.headerBytes + header.sealedBytes).also { assertTrue(MediaFraming.write(header, it, 0, it.size)) }

    @Test
    fun `a header parses back as written, and a malformed one fails`() {
        val good = record(header)
        assertEquals(MediaFramingResult.success(header), MediaFraming.parse(good, 0, good.size, limits))
        assertEquals(MediaFramingResult.success(header), MediaFraming.parse(byteArrayOf(1, 2) + good, 2, good.size, limits))
        // Both buffers are smaller than the 116 sealed bytes alone, so neither write can fit the
        // record.
        assertFalse(MediaFraming.write(header, ByteArray(28), 0, 28))
        assertFalse(MediaFraming.write(header.copy(fragmentIndex = 1), ByteArray(29), 0, 29))

        // Each entry changes one thing in a valid record: it is cut short, a byte is overwritten
        // at offset 0, 2, 3, 4 or 12, or the frame or sealed size is one past its limit.
        val failures = listOf(
            "short" to good.copyOf(28),
            "cut" to good.copyOf(good.size - 1),
            "magic" to good.copyOf().also { it[0] = 'X'.code.toByte() },
            "version" to good.copyOf().also { it[2] = 2 },
            "emplacement" to good.copyOf().also { it[3] = 4 },
            "flags" to good.copyOf().also { it[4] = 2 },
            "fragment" to record(header.copy(fragmentIndex = 1, fragmentCount = 2)).also { it[12] = 1 },
            "frame over limit" to record(header.copy(frameBytes = 101)),
            "sealed over limit" to record(header.copy(sealedBytes = 117)),
        )
        for ((why, bytes) in failures) {
            assertIs<MediaFramingResult.failure>(MediaFraming.parse(bytes, 0, bytes.size, limits), why)
        }
    }

    @Test
    fun `a sequence extends to the nearest value across a wrap`() {
        val wrap = 1UL shl 32
        // The result is the 64-bit value with these low 32 bits that lies nearest the reference. 5
        // near 0 is 5. 0xFFFF_FFF0 near 3 stays put, because the candidate 16 below zero doesn't
        // exist. 5 near 0xFFFF_FFF0 moves up a wrap, 21 away instead of about four billion.
        assertEquals(5UL, MediaFraming.extend(5u, 0UL))
        assertEquals(0xFFFF_FFF0UL, MediaFraming.extend(0xFFFF_FFF0u, 3UL))
        assertEquals(wrap + 5UL, MediaFraming.extend(5u, 0xFFFF_FFF0UL))
        // Near 2^32 + 3, the value 0xFFFF_FFF0 is 19 behind, in the previous wrap.
        assertEquals(0xFFFF_FFF0UL, MediaFraming.extend(0xFFFF_FFF0u, wrap + 3UL))
        assertEquals(2UL * wrap + 9UL, MediaFraming.extend(9u, 2UL * wrap + 3UL))
    }

    @Test
    fun `nonces differ by emplacement, sequence and fragment`() {
        fun nonce(emplacement: EmplacementID, sequence: Long, fragment: Int) =
            ByteArray(12).also { assertTrue(MediaFraming.nonce(emplacement, sequence, fragment, it)) }.toList()
        val nonces = setOf(
            nonce(EmplacementID.one, 1, 0), nonce(EmplacementID.two, 1, 0),
            nonce(EmplacementID.one, 1L shl 32 or 1, 0), nonce(EmplacementID.one, 1, 1),
        )
        assertEquals(4, nonces.size)
        assertFalse(MediaFraming.nonce(EmplacementID.one, 1, 0, ByteArray(8)))
        // A buffer shorter than 12 bytes is refused, as is a fragment of 0x1_0000, one past the
        // largest 16-bit value.
        assertFalse(MediaFraming.nonce(EmplacementID.one, 1, 0x1_0000, ByteArray(12)))
    }

    @Test
    fun `the gate waits for a keyframe, holds frames back while the socket is behind, and ages its backlog`() {
        // At most two frames may be with the socket. The four admits that return false add up to
        // skipped = 4: a non-key frame at 0, a keyframe at 0.2 with two in flight, a non-key frame
        // at 2 after the hold-back, and a non-key frame after restart.
        val gate = MediaSendGate(maxFramesInFlight = 2)
        fun at(seconds: Double) = Ticks((seconds * 1e9).toLong())
        assertFalse(gate.admit(false, at(0.0)))
        assertTrue(gate.admit(true, at(0.0)))
        gate.noteSent(at(0.0))
        assertTrue(gate.admit(false, at(0.1)))
        gate.noteSent(at(0.1))
        assertFalse(gate.admit(true, at(0.2)), "two frames are still with the socket")
        // Age runs from the oldest frame still in flight. The frame sent at 0.0 gives 2 s at 2.0,
        // and once noteProcessed retires it, the frame sent at 0.1 gives 1.9.
        assertEquals(TickSpan.seconds(2.0), gate.queueAge(at(2.0)))
        gate.noteProcessed()
        assertEquals(TickSpan.seconds(1.9), gate.queueAge(at(2.0)))
        assertFalse(gate.admit(false, at(2.0)), "after a frame was held back only a keyframe goes")
        assertTrue(gate.admit(true, at(2.0)))
        assertTrue(gate.admit(false, at(2.0)))
        gate.restart()
        assertEquals(0, gate.framesInFlight)
        assertEquals(TickSpan(0), gate.queueAge(at(3.0)))
        assertFalse(gate.admit(false, at(3.0)))
        assertEquals(4UL, gate.skipped)
    }
}
