/*
 * Exercises SensorLink against a real loopback ControlListener that plays the console, with a
 * FixedConsoles list as the browser. Every link call runs on a single-thread executor, which is
 * also the link's main callback. This keeps each on { } action and each callback in one order on
 * one thread. Tests read link events, console messages, channel closes and screen-sleep calls from
 * queues. Time comes from an AtomicLong moved by hand, so deadlines and probe stamps are exact.
 */
package evvirel.videodelay.net

import evvirel.videodelay.domain.CaptureProfile
import evvirel.videodelay.domain.DiscoveredConsole
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.KeyMaterial
import evvirel.videodelay.domain.LinkHealth
import evvirel.videodelay.domain.MediaDatagramHeader
import evvirel.videodelay.domain.LinkMessage
import evvirel.videodelay.domain.LinkStatsWindow
import evvirel.videodelay.domain.LinkTransport
import evvirel.videodelay.domain.Mode
import evvirel.videodelay.domain.PairingCode
import evvirel.videodelay.domain.PeerIdentity
import evvirel.videodelay.domain.Probe
import evvirel.videodelay.domain.Reconfigure
import evvirel.videodelay.domain.SensorAttachment
import evvirel.videodelay.domain.SensorCapabilities
import evvirel.videodelay.domain.SensorEvent
import evvirel.videodelay.domain.SensorStatus
import evvirel.videodelay.domain.StartSpec
import evvirel.videodelay.domain.ThermalLevel
import evvirel.videodelay.domain.Ticks
import evvirel.videodelay.domain.Welcome
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.uuid.Uuid

class SensorLinkTest {
    private val consoleID = Uuid.random()
    private val otherID = Uuid.random()
    private val code = PairingCode("246810")
    private val standard = StartSpec(Mode.delayed, CaptureProfile.standard)

    private val channels = LinkedBlockingQueue<LinkControlChannel>()
    private val inbox = LinkedBlockingQueue<LinkMessage>()
    private val closes = LinkedBlockingQueue<String>()
    /**
     * The console end starts every accepted channel, sending its messages to inbox and its close
     * reasons to closes.
     */
    private val console = ControlListener.open(KeyMaterial(code, consoleID), onChannel = { channel ->
        channel.start({ inbox.put(it) }, { closes.put(it ?: "stopped here") })
        channels.put(channel)
    }, bind = loopback)

    private val endpoint = ConsoleEndpoint(loopback, console.port)
    /**
     * Court is valid. Broken has an id that isn't a UUID, Again repeats Court's id on another
     * port, and Annex is a second console.
     */
    private val browser = FixedConsoles(listOf(
        ConsoleAdvert("court", mapOf("id" to consoleID.toString(), "name" to "Court"), endpoint),
        ConsoleAdvert("broken", mapOf("id" to "not-a-uuid", "name" to "Broken"), endpoint),
        ConsoleAdvert("again", mapOf("id" to consoleID.toString(), "name" to "Again"), ConsoleEndpoint(loopback, 9)),
        ConsoleAdvert("annex", mapOf("id" to otherID.toString(), "name" to "Annex"), ConsoleEndpoint(loopback, 7)),
    ))

    /**
     * Ticks are nanoseconds on this clock, starting at 1,000 s.
     */
    private val time = AtomicLong(1_000_000_000_000)
    private val main = Executors.newSingleThreadExecutor()
    private val events = LinkedBlockingQueue<SensorEvent>()
    private val sleeps = LinkedBlockingQueue<Boolean>()
    private val stream = SensorStream({ Ticks(time.get()) })
    /**
     * main posts onto the same single executor, so the link's callbacks queue behind the test's on
     * { } actions.
     */
    private val link = SensorLink(
        PeerIdentity(Uuid.random(), "phone", "Sensor"), SensorCapabilities(1920, 1080, 60), stream,
        browser, battery = { 640 }, thermal = { ThermalLevel.fair }, rotation = { 90 }, clock = { Ticks(time.get()) },
        main = { main.execute(it) }, screenSleep = { sleeps.put(it) },
    ).also { it.onEvent(events::put) }

    @AfterTest
    fun close() {
        // disconnect is posted to the link's thread before the console closes, and shutdown still
        // lets queued tasks finish.
        main.execute { link.disconnect(null) }
        console.close()
        main.shutdown()
    }

    /**
     * Runs an action on the link's thread without waiting; results are observed through the
     * queues.
     */
    private fun on(action: SensorLink.() -> Unit) = main.execute { link.action() }

    /** Browses, connects and returns the console's end once the sensor's HELLO is in. */
    private fun connected(): LinkControlChannel {
        on { browse(true) }
        assertIs<SensorEvent.consolesChanged>(events.next())
        on { connect(consoleID, code) }
        assertEquals("Sensor", assertIs<LinkMessage.hello>(inbox.next()).value.name)
        return channels.next()
    }

    /**
     * Defaults to a 16-byte salt and port 40,000.
     */
    private fun welcome(emplacement: EmplacementID?, salt: ByteArray = ByteArray(16), port: Int = 40_000) =
        LinkMessage.welcome(Welcome(emplacement, "Net", salt, port.toLong(), standard))

    @Test
    fun `browsing reports each console once in name order, and browsing off forgets all but names`() {
        on { browse(true) }
        val found = assertIs<SensorEvent.consolesChanged>(events.next()).consoles
        // Each id appears once, sorted by name. Broken is skipped for its id, and Again is dropped
        // while Court's endpoint is kept.
        assertEquals(listOf(DiscoveredConsole(otherID, "Annex"), DiscoveredConsole(consoleID, "Court")), found)
        assertEquals(endpoint, browser.endpoint(consoleID))
        assertEquals(consoleID, link.consoleID("court"))
        assertNull(link.consoleID("again"))
        // Browsing off empties the list and the endpoints, but keeps the names of consoles already
        // seen.
        on { browse(false) }
        assertEquals(SensorEvent.consolesChanged(emptyList()), events.next())
        assertNull(browser.endpoint(consoleID))
        assertNull(link.consoleID("court"))
        assertEquals("Court", browser.name(consoleID))
    }

    @Test
    fun `a session runs through welcome, probe, reconfigure and stop`() {
        val frames = LinkedBlockingQueue<String>()
        val media = MediaListener.open(object : MediaListener.Sink {
            override fun record(emplacement: EmplacementID, header: MediaDatagramHeader, extendedSequence: ULong, plaintext: ByteArray) =
                frames.put(plaintext.decodeToString())
        }, bind = loopback)
        val salt = ByteArray(16) { 3 }
        // The listener gets the key derived from the same code, console, salt and emplacement two.
        // Frames open only if the sensor derives the same key from the welcome.
        media.setKey(PSKDerivation.mediaKey(KeyMaterial(code, consoleID), salt, EmplacementID.two), EmplacementID.two)

        val channel = connected()
        channel.send(welcome(EmplacementID.two, salt, media.port))
        assertEquals(LinkMessage.ready, inbox.next())
        val attachment = SensorAttachment(consoleID, "Court", EmplacementID.two, "Net", standard)
        assertEquals(SensorEvent.welcomed(attachment), events.next())
        on { arm(attachment) }
        stream.connected()
        stream.push("frame".encodeToByteArray(), true, 0UL)
        assertEquals("frame", frames.next())
        media.close()

        channel.send(LinkMessage.probe(Probe(7, 123)))
        val ack = assertIs<LinkMessage.probeAck>(inbox.next()).value
        // The clock runs in nanoseconds and the ack carries microseconds: 1,000,000,000,000 /
        // 1,000 gives 1,000,000,000 for both t1 and t2. The two match because the clock doesn't
        // move.
        assertEquals(listOf(7L, 123L, time.get() / 1_000, time.get() / 1_000), listOf(ack.id, ack.t0, ack.t1, ack.t2))

        channel.send(LinkMessage.reconfigure(Reconfigure(null, null, null, 60, null)))
        // A reconfigure that sets only fps changes fps on the welcome's spec and keeps the rest.
        assertEquals(SensorEvent.reconfigured(standard.copy(fps = 60)), events.next())

        channel.send(LinkMessage.stop)
        // A stop from the console ends the session as consoleEnded and closes the channel, and no
        // linkDropped follows.
        assertEquals(SensorEvent.consoleEnded, events.next())
        closes.next()
        assertNull(events.poll(200, TimeUnit.MILLISECONDS))
    }

    @Test
    fun `start and reconfigure merge, sleep and wake change the screen once, reject refuses`() {
        val channel = connected()
        val started = StartSpec(Mode.delayed, 640, 480, 25, 1_000_000)
        for (message in listOf(
            LinkMessage.start(started), LinkMessage.reconfigure(Reconfigure(null, 1280, 720, null, null)),
            LinkMessage.sleep, LinkMessage.sleep, LinkMessage.wake, LinkMessage.reject("busy"),
        )) channel.send(message)
        // START replaces the spec and RECONFIGURE merges width and height into it. The second
        // SLEEP changes nothing, and REJECT emits refused and closes the channel.
        assertEquals(SensorEvent.reconfigured(started), events.next())
        assertEquals(SensorEvent.reconfigured(started.copy(width = 1280, height = 720)), events.next())
        assertEquals(SensorEvent.refused("busy"), events.next())
        assertEquals(listOf(true, false), listOf(sleeps.next(), sleeps.next()))
        closes.next()
        assertNull(events.poll(200, TimeUnit.MILLISECONDS))
        // No third screen change arrives.
        assertNull(sleeps.poll(0, TimeUnit.MILLISECONDS))

        // A RECONFIGURE before any spec merges onto the standard profile.
        connected().send(LinkMessage.reconfigure(Reconfigure(null, null, null, null, 500_000)))
        assertEquals(SensorEvent.reconfigured(standard.copy(bitrate = 500_000)), events.next())
    }

    @Test
    fun `a welcome without an emplacement or a usable salt is ignored`() {
        val channel = connected()
        channel.send(welcome(null))
        // A missing emplacement and a 4-byte salt each make the welcome ignored. The probe
        // answered afterwards shows the channel stayed open.
        channel.send(welcome(EmplacementID.one, salt = ByteArray(4)))
        channel.send(LinkMessage.probe(Probe(1, 1)))
        assertIs<LinkMessage.probeAck>(inbox.next())
        assertNull(events.poll(200, TimeUnit.MILLISECONDS))
    }

    @Test
    fun `ticks beat, report status, and drop a silent console once`() {
        connected()
        // The first tick sends a heartbeat, then a status with the battery, thermal level and
        // rotation from the providers.
        on { tick(Ticks(time.get())) }
        assertEquals(LinkMessage.heartbeat, inbox.next())
        assertEquals(LinkMessage.status(SensorStatus(640, ThermalLevel.fair, 0UL, 90)), inbox.next())
        // The 0.5 s tick sends nothing and the 1 s tick sends only a heartbeat, so the status
        // isn't repeated by then.
        on { tick(Ticks(time.get() + 500_000_000)) }
        on { tick(Ticks(time.get() + 1_000_000_000)) }
        assertEquals(LinkMessage.heartbeat, inbox.next())
        assertNull(inbox.poll(200, TimeUnit.MILLISECONDS))
        assertEquals(LinkHealth(LinkTransport.localNetwork, 0, ThermalLevel.fair, 640), main.submit<LinkHealth> { link.health() }.get())

        // The console sends nothing in this test. At 5 s the link stays up; at 5 s plus 1 ns it
        // drops.
        on { tick(Ticks(time.get() + 5_000_000_000)) }
        assertEquals(LinkMessage.heartbeat, inbox.next())
        assertNull(events.poll(200, TimeUnit.MILLISECONDS), "silence of exactly the deadline is tolerated")
        on { tick(Ticks(time.get() + 5_000_000_001)) }
        on { tick(Ticks(time.get() + 6_000_000_000)) }
        // The two late ticks give only one linkDropped. Afterwards health has no transport and the
        // channel is closed.
        assertEquals(SensorEvent.linkDropped, events.next())
        assertNull(main.submit<LinkHealth> { link.health() }.get().transport)
        closes.next()
        assertNull(events.poll(200, TimeUnit.MILLISECONDS))
    }

    @Test
    fun `a goodbye reaches the console before the close, and the sensor reports no drop`() {
        connected()
        // disconnect(stop) sends stop before closing, so the console sees it and then a peer
        // close, while the sensor reports nothing.
        on { disconnect(LinkMessage.stop) }
        assertEquals(LinkMessage.stop, inbox.next())
        assertEquals("the peer closed the channel", closes.next())
        assertNull(events.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun `connecting with no address drops the link at once`() {
        // Without a browse there is no endpoint for the console, so connect emits linkDropped and
        // nothing reaches the console.
        on { connect(consoleID, code) }
        assertEquals(SensorEvent.linkDropped, events.next())
        assertNull(inbox.poll(200, TimeUnit.MILLISECONDS))
    }

    @Test
    fun `the uplink rate is the mean over the last whole seconds noted`() {
        val window = LinkStatsWindow()
        assertEquals(0, window.bitsPerSecond(10))
        window.note(10, 1_000)
        window.note(11, 2_000)
        window.note(11, 1_000)
        window.note(12, 0)
        // The expected rates are 8 times the bytes of the noted seconds among the three before
        // now, divided by how many were noted. At 12, seconds 10 and 11 hold 4,000 bytes, and
        // 32,000 bits over 2 give 16,000. At 13, second 12 joins with 0 bytes, giving 32,000 / 3.
        // At 14, second 10 has left, and 24,000 bits over seconds 11 and 12 give 12,000.
        assertEquals(16_000, window.bitsPerSecond(12))
        assertEquals(32_000 / 3, window.bitsPerSecond(13))
        assertEquals(12_000, window.bitsPerSecond(14))
        window.note(20, 0)
        // Seconds 18 to 20 hold only the 0-byte note at 20, so the rate is 0.
        assertEquals(0, window.bitsPerSecond(21))
    }
}
