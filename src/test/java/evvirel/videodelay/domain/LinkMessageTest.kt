/*
 * Checks the control-message codec with one sample of each case, chosen at edge values: a
 * non-ASCII name, a null emplacement with an empty salt and name, an all-null Reconfigure,
 * Long.MAX_VALUE and ULong.MAX_VALUE. The round trip compares re-encoded bytes, which also covers
 * welcome, whose ByteArray field defeats equality. The second test feeds empty, unknown-tag,
 * overlong, truncated and out-of-range bodies and expects null.
 */
package evvirel.videodelay.domain

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.uuid.Uuid

class LinkMessageTest {
    private val spec = StartSpec(Mode.delayed, 1280, 720, 60, 6_000_000)

    private val everyCase = listOf(
        LinkMessage.hello(Hello(Uuid.random(), "phone", "Caméra 1", SensorCapabilities(3840, 2160, 120))),
        LinkMessage.welcome(Welcome(EmplacementID.three, "Filet", ByteArray(16) { it.toByte() }, 51_000, spec)),
        LinkMessage.welcome(Welcome(null, "", ByteArray(0), 0, spec)),
        LinkMessage.ready,
        LinkMessage.reject("already paired"),
        LinkMessage.error("overheated"),
        LinkMessage.probe(Probe(-4, Long.MAX_VALUE)),
        LinkMessage.probeAck(ProbeAck(4, 1, 2, 3)),
        LinkMessage.start(spec),
        LinkMessage.reconfigure(Reconfigure(Mode.delayed, null, 1080, null, 2_000_000)),
        LinkMessage.reconfigure(Reconfigure(null, null, null, null, null)),
        LinkMessage.status(SensorStatus(999, ThermalLevel.critical, ULong.MAX_VALUE, 270)),
        LinkMessage.heartbeat,
        LinkMessage.stop,
        LinkMessage.sleep,
        LinkMessage.wake,
    )

    @Test
    fun `every case survives its encoding`() {
        for (message in everyCase) {
            val body = assertNotNull(message.encoded(), "$message")
            val decoded = assertNotNull(LinkMessage.decode(body), "$message")
            assertEquals(message::class, decoded::class)
            assertContentEquals(body, decoded.encoded())
            // A welcome equals only itself, so the byte comparison above is its only check.
            if (message !is LinkMessage.welcome) assertEquals(message, decoded)
        }
    }

    @Test
    fun `bodies that are no message decode to null, messages that can't be encoded to null`() {
        assertNull(LinkMessage.decode(ByteArray(0)))
        // Tag 14 is one past wake, the last case.
        assertNull(LinkMessage.decode(byteArrayOf(14)))
        for (message in everyCase) {
            val body = message.encoded()!!
            assertNull(LinkMessage.decode(body + 0), "overlong $message")
            // One-byte bodies belong to cases without fields; truncating them leaves an empty
            // body, which is checked above.
            if (body.size > 1) assertNull(LinkMessage.decode(body.copyOf(body.size - 1)), "truncated $message")
        }
        val status = LinkMessage.status(SensorStatus(1, ThermalLevel.nominal, 0UL, 0)).encoded()!!
        // Byte 9 follows the tag and the 8-byte battery value, so it is the thermal ordinal, and 4
        // is one past critical.
        assertNull(LinkMessage.decode(status.copyOf().also { it[9] = 4 }), "a thermal level that does not exist")
        // 70,000 ASCII characters exceed writeUTF's limit of 65,535 bytes.
        assertNull(LinkMessage.reject("x".repeat(70_000)).encoded())
    }
}
