/*
 * Covers the TLS control link over loopback. It tests pairing with a matching or mismatched code,
 * deadlines on a silent peer, how connection errors are classified, key derivation, message
 * framing and prewarm. The top-level helpers serve the other net tests too: loopback is the bind
 * address, next() waits up to 5 s on a queue, and connected() spins until a stream reports it is
 * connected.
 */
package evvirel.videodelay.net

import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.KeyMaterial
import evvirel.videodelay.domain.LinkMessage
import evvirel.videodelay.domain.PairingCode
import evvirel.videodelay.domain.TickSpan
import java.io.ByteArrayInputStream
import java.net.ConnectException
import java.net.InetAddress
import java.net.NoRouteToHostException
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.uuid.Uuid
import org.bouncycastle.tls.AlertDescription
import org.bouncycastle.tls.TlsFatalAlert
import org.bouncycastle.tls.TlsFatalAlertReceived

val loopback: InetAddress = InetAddress.getByName("127.0.0.1")

/**
 * Fails the test instead of returning null when nothing arrives in 5 s, so callers need no null
 * checks.
 */
fun <T> BlockingQueue<T>.next(): T = assertNotNull(poll(5, TimeUnit.SECONDS), "nothing arrived in 5 s")

fun SensorStream.connected() {
    val until = System.nanoTime() + 5_000_000_000
    // Polls every 10 ms; assertTrue catches the case where the 5 s ran out.
    while (!isConnected && System.nanoTime() < until) Thread.sleep(10)
    assertTrue(isConnected)
}

class PairingTest {
    private val consoleID = Uuid.random()
    private val code = PairingCode("123456")

    @Test
    fun `the same code pairs and carries messages both ways, another code is refused as the wrong key`() {
        val channels = LinkedBlockingQueue<LinkControlChannel>()
        val consoleInbox = LinkedBlockingQueue<LinkMessage>()
        val refusals = LinkedBlockingQueue<LinkFailure>()
        // Each accepted channel is started so that its messages land in consoleInbox, and is then
        // handed to the test through channels.
        ControlListener.open(KeyMaterial(code, consoleID), onChannel = { channel ->
            channel.start({ consoleInbox.put(it) }, {})
            channels.put(channel)
        }, onRefused = { refusals.put(it) }, bind = loopback).use { console ->
            val sensor = LinkControlChannel.dial(loopback, console.port, KeyMaterial(code, consoleID))
            val sensorInbox = LinkedBlockingQueue<LinkMessage>()
            val sensorClosed = LinkedBlockingQueue<String>()
            // A null close reason is recorded as "stopped here", which tells a local stop apart
            // from a peer close.
            sensor.start({ sensorInbox.put(it) }, { sensorClosed.put(it ?: "stopped here") })
            assertEquals(LinkTls.cipherSuite, sensor.negotiated.cipherSuite)
            val consoleEnd = channels.next()
            assertEquals(LinkTls.cipherSuite, consoleEnd.negotiated.cipherSuite)

            sensor.send(LinkMessage.heartbeat)
            sensor.send(LinkMessage.ready)
            assertEquals(listOf(LinkMessage.heartbeat, LinkMessage.ready), List(2) { consoleInbox.next() })
            // With thenStop the console sends the reject and then closes. The sensor gets the
            // message before the close reason, and later sends on the closed end return false.
            assertTrue(consoleEnd.send(LinkMessage.reject("full"), thenStop = true))
            assertEquals(LinkMessage.reject("full"), sensorInbox.next())
            assertEquals("the peer closed the channel", sensorClosed.next())
            assertFalse(consoleEnd.send(LinkMessage.heartbeat))

            // The two ends judge a wrong code differently: the dialer's failure doesn't prove a
            // wrong key, while the listener's refusal does.
            val failure = assertFailsWith<LinkFailure.HandshakeFailed> {
                LinkControlChannel.dial(loopback, console.port, KeyMaterial(PairingCode("654321"), consoleID))
            }
            assertFalse(failure.provesWrongKey)
            assertTrue(assertIs<LinkFailure.HandshakeFailed>(refusals.next()).provesWrongKey)
        }
    }

    @Test
    fun `a closed port is refused and a silent peer runs out the deadline on either end`() {
        // Opening and closing a ServerSocket leaves a port with nothing listening, so the dial is
        // refused.
        val port = ServerSocket(0).use { it.localPort }
        assertFailsWith<LinkFailure.Refused> { LinkControlChannel.dial(loopback, port, KeyMaterial(code, consoleID)) }

        // Nothing accepts on this socket, but TCP still completes. No TLS reply comes, so the dial
        // fails at the 0.5 s deadline.
        ServerSocket(0, 1, loopback).use { silent ->
            val failure = assertFailsWith<LinkFailure.HandshakeFailed> {
                LinkControlChannel.dial(loopback, silent.localPort, KeyMaterial(code, consoleID), TickSpan.seconds(0.5))
            }
            assertEquals("no handshake within 0.5 s", failure.detail)
        }

        val refusals = LinkedBlockingQueue<LinkFailure>()
        ControlListener.open(
            KeyMaterial(code, consoleID), onChannel = {}, onRefused = { refusals.put(it) },
            bind = loopback, handshakeDeadline = TickSpan.seconds(0.3),
        ).use { console ->
            Socket(loopback, console.port).use {
                val failure = assertIs<LinkFailure.HandshakeFailed>(refusals.next())
                assertEquals("no handshake within 0.3 s", failure.detail)
                assertFalse(failure.provesWrongKey)
            }
        }
    }

    @Test
    fun `a failure is told as unreachable, refused or a failed handshake by where it happened`() {
        // The last argument, 2.5, is the deadline quoted in timeout messages. Before TCP is up, a
        // ConnectException is Refused even when timed out, and other errors are Unreachable. Once
        // TCP is up, a timeout names the deadline and an alert names the side that sent it. A
        // network-unreachable SocketException is still Unreachable, and other exceptions give
        // their class and message.
        fun diagnose(error: Throwable, tcpUp: Boolean, timedOut: Boolean = false) = LinkFailure.diagnose(error, tcpUp, timedOut, 2.5)
        assertIs<LinkFailure.Refused>(diagnose(ConnectException(), tcpUp = false, timedOut = true))
        assertIs<LinkFailure.Unreachable>(diagnose(NoRouteToHostException("No route to host"), tcpUp = false))
        assertEquals("connect timed out", assertIs<LinkFailure.Unreachable>(diagnose(SocketException("closed"), false, true)).detail)
        assertIs<LinkFailure.Unreachable>(diagnose(SocketException("Network is unreachable"), tcpUp = true))
        val alert = TlsFatalAlertReceived(AlertDescription.decrypt_error)
        assertEquals("no handshake within 2.5 s", diagnose(alert, tcpUp = true, timedOut = true).detail)
        assertEquals("the peer sent decrypt_error(51)", assertIs<LinkFailure.HandshakeFailed>(diagnose(alert, true)).detail)
        assertEquals("refused here: handshake_failure(40)", diagnose(TlsFatalAlert(AlertDescription.handshake_failure), true).detail)
        assertEquals("SocketException: reset", assertIs<LinkFailure.HandshakeFailed>(diagnose(SocketException("reset"), true)).detail)
        // A received unexpected_message alert isn't taken as a key mismatch.
        assertFalse(LinkFailure.isKeyMismatch(TlsFatalAlertReceived(AlertDescription.unexpected_message)))
    }

    @Test
    fun `keys are derived from the code and the console, fresh each time`() {
        val material = KeyMaterial(code, consoleID)
        // pairingKey is deterministic for the same code and console, but returns a new array on
        // each call.
        val key = PSKDerivation.pairingKey(material)
        assertContentEquals(key, PSKDerivation.pairingKey(KeyMaterial(PairingCode("123456"), consoleID)))
        assertFalse(key === PSKDerivation.pairingKey(material))
        assertFalse(key.contentEquals(PSKDerivation.pairingKey(KeyMaterial(PairingCode("123457"), consoleID))))
        assertFalse(key.contentEquals(PSKDerivation.pairingKey(KeyMaterial(code, Uuid.random()))))

        val salt = ByteArray(16) { it.toByte() }
        // Media keys are keyByteCount long and differ by emplacement and by salt. A 15-byte salt
        // gives null.
        val media = assertNotNull(PSKDerivation.mediaKey(material, salt, EmplacementID.one))
        assertEquals(MediaCipher.keyByteCount, media.size)
        assertFalse(media.contentEquals(PSKDerivation.mediaKey(material, salt, EmplacementID.two)))
        assertFalse(media.contentEquals(PSKDerivation.mediaKey(material, ByteArray(16), EmplacementID.one)))
        assertNull(PSKDerivation.mediaKey(material, ByteArray(15), EmplacementID.one))
    }

    @Test
    fun `control framing refuses empty and oversized messages and reports how a stream went wrong`() {
        // Empty and over-maximum messages can't be framed.
        assertNull(ControlFraming.frame(ByteArray(0)))
        assertNull(ControlFraming.frame(ByteArray(ControlFraming.maximumMessageBytes + 1)))
        val heartbeat = assertNotNull(ControlFraming.frame(LinkMessage.heartbeat))
        val unknown = assertNotNull(ControlFraming.frame(byteArrayOf(99)))

        // Reads until something other than a Message or Unreadable comes back, so each list ends
        // with End or Lost.
        fun reads(bytes: ByteArray): List<ControlFraming.Read> {
            val reader = ControlFraming.Reader(ByteArrayInputStream(bytes))
            val reads = mutableListOf(reader.next())
            while (reads.last() is ControlFraming.Read.Message || reads.last() is ControlFraming.Read.Unreadable) reads += reader.next()
            return reads
        }
        // An unknown message type reads as Unreadable without losing the stream, and the heartbeat
        // after it still reads.
        assertEquals(
            listOf(ControlFraming.Read.Unreadable(1), ControlFraming.Read.Message(LinkMessage.heartbeat), ControlFraming.Read.End),
            reads(unknown + heartbeat),
        )
        // Both of these end as Lost: the first three bytes of a heartbeat frame, and the bytes 0,
        // 0, 0, 9 followed by a single byte.
        assertIs<ControlFraming.Read.Lost>(reads(heartbeat.copyOf(3)).single())
        assertIs<ControlFraming.Read.Lost>(reads(byteArrayOf(0, 0, 0, 9, 1)).single())
        // Four bytes of -1 are 0xFF each. Read as an unsigned length they give 4294967295, which
        // is reported and ends the stream.
        assertEquals(
            ControlFraming.Read.Lost("impossible length 4294967295"),
            reads(byteArrayOf(-1, -1, -1, -1)).single(),
        )
    }

    @Test
    fun `prewarm negotiates the one suite`() {
        // prewarm may return null, and when it doesn't, its suite must be the single configured
        // one.
        assertEquals(LinkTls.cipherSuite, LinkTls.prewarm()?.cipherSuite)
    }
}
