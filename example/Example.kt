/*
 * Runs a console and a sensor in one process over loopback so the whole path can be watched. The
 * console listens for control and media. The sensor finds it through a fixed advert, pairs with
 * it, gets a WELCOME, arms, and pushes frames that the console opens and prints. Control moves
 * through callbacks: the console answers HELLO with a fresh salt, sets that emplacement's media
 * key and replies WELCOME; the sensor connects to the first console it sees and arms on welcome.
 * Three latches join the main thread to those callbacks: arrived counts opened frames, dropped
 * marks a lost link, armed marks arming. Browse, tick and disconnect are queued on the single
 * sensor-main thread.
 */
package evvirel.videodelay.example

import evvirel.videodelay.domain.CaptureProfile
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.KeyMaterial
import evvirel.videodelay.domain.LinkMessage
import evvirel.videodelay.domain.MediaDatagramHeader
import evvirel.videodelay.domain.Mode
import evvirel.videodelay.domain.PairingCode
import evvirel.videodelay.domain.PeerIdentity
import evvirel.videodelay.domain.SensorCapabilities
import evvirel.videodelay.domain.SensorEvent
import evvirel.videodelay.domain.StartSpec
import evvirel.videodelay.domain.ThermalLevel
import evvirel.videodelay.domain.Ticks
import evvirel.videodelay.domain.Welcome
import evvirel.videodelay.net.ConsoleAdvert
import evvirel.videodelay.net.ConsoleEndpoint
import evvirel.videodelay.net.ControlListener
import evvirel.videodelay.net.FixedConsoles
import evvirel.videodelay.net.LinkFailure
import evvirel.videodelay.net.MediaListener
import evvirel.videodelay.net.PSKDerivation
import evvirel.videodelay.net.SensorLink
import evvirel.videodelay.net.SensorStream
import java.net.InetAddress
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.uuid.Uuid

/**
 * Plays a console and a sensor in one process over 127.0.0.1: the sensor finds the console,
 * pairs with SENSOR_CODE against the console's CONSOLE_CODE, and sends each FRAME as one video
 * frame, which the console opens and prints.
 */
fun main(args: Array<String>) {
    if (args.size < 3) {
        println("usage: CONSOLE_CODE SENSOR_CODE FRAME...")
        return
    }
    // Every argument after the two codes is one frame, so "a b x y" sends x and y and arrived
    // starts at 2.
    val frames = args.drop(2)
    val loopback = InetAddress.getByName("127.0.0.1")
    // One nanoTime clock is shared by the stream, the link and the loop, so their Ticks can be
    // subtracted from one another.
    val clock = { Ticks(System.nanoTime()) }
    val arrived = CountDownLatch(frames.size)
    val dropped = CountDownLatch(1)

    // The console.
    val consoleID = Uuid.random()
    // The console binds its own code to a fresh ID. The sensor pairs with args[1], so if the two
    // codes differ the TLS handshake fails and onRefused reports it.
    val material = KeyMaterial(PairingCode(args[0]), consoleID)
    // The console always assigns the first emplacement, whichever sensor says HELLO.
    val emplacement = EmplacementID.allCases.first()
    val media = MediaListener.open(object : MediaListener.Sink {
        override fun record(emplacement: EmplacementID, header: MediaDatagramHeader, extendedSequence: ULong, plaintext: ByteArray) {
            println("console: frame $extendedSequence of $emplacement: ${plaintext.decodeToString()}")
            arrived.countDown()
        }

        override fun refused(emplacement: EmplacementID) = println("console: a record for $emplacement did not open")
    }, bind = loopback)
    val control = ControlListener.open(material, onChannel = { channel ->
        println("console: control channel up, ${channel.negotiated}")
        channel.start(onMessage = { message ->
            println("console: got $message")
            when (message) {
                is LinkMessage.hello -> {
                    // Sixteen bytes is exactly PSKDerivation.minimumSaltBytes, so mediaKey derives
                    // a key rather than null. A new salt on every HELLO gives every welcome a new
                    // media key.
                    val salt = ByteArray(16).also(SecureRandom()::nextBytes)
                    // The key is set before WELCOME goes out, so frames the sensor sends after
                    // arming can already be opened.
                    media.setKey(PSKDerivation.mediaKey(material, salt, emplacement), emplacement)
                    val config = StartSpec(Mode.delayed, CaptureProfile.standard)
                    channel.send(LinkMessage.welcome(Welcome(emplacement, "court side", salt, media.port.toLong(), config)))
                }
                // Echoing each heartbeat lets the sensor keep hearing from the console within
                // LinkTimeouts.heartbeatDeadline.
                LinkMessage.heartbeat -> channel.send(LinkMessage.heartbeat)
                else -> Unit
            }
        }, onClosed = { reason -> println("console: control channel closed (${reason ?: "stopped here"})") })
    }, onRefused = { failure ->
        println("console: refused $failure, provesWrongKey = ${(failure as? LinkFailure.HandshakeFailed)?.provesWrongKey}")
    }, bind = loopback)

    // The sensor.
    val main = Executors.newSingleThreadExecutor { Thread(it, "sensor-main").apply { isDaemon = true } }
    val stream = SensorStream(clock, log = { println("sensor stream: $it") })
    // The entries use the id and name keys that TXTRecord reads, and the endpoint points at the
    // control listener's bound port.
    val advert = ConsoleAdvert(
        "console._videodelay._tcp", mapOf("id" to consoleID.toString(), "name" to "Example console"),
        ConsoleEndpoint(loopback, control.port),
    )
    // Battery (800 permille), thermal level and rotation are fixed readings.
    val link = SensorLink(
        PeerIdentity(Uuid.random(), "phone", "Example sensor"), SensorCapabilities(1920, 1080, 60), stream,
        FixedConsoles(listOf(advert)), battery = { 800 }, thermal = { ThermalLevel.nominal }, rotation = { 0 },
        clock = clock, main = { main.execute(it) }, log = { println("sensor link: $it") },
    )
    val armed = CountDownLatch(1)
    link.onEvent { event ->
        println("sensor: $event")
        when (event) {
            is SensorEvent.consolesChanged -> event.consoles.firstOrNull()?.let { link.connect(it.deviceID, PairingCode(args[1])) }
            is SensorEvent.welcomed -> link.arm(event.attachment).also { armed.countDown() }
            SensorEvent.linkDropped -> dropped.countDown()
            else -> Unit
        }
    }
    // Browsing starts on sensor-main, like every other link call the main thread makes.
    main.execute { link.browse(true) }

    // Ticks the link, and once the media stream is up sends one frame a tick, the first a keyframe.
    var sent = 0
    val giveUp = System.nanoTime() + TimeUnit.SECONDS.toNanos(15)
    // Stops when every frame has arrived, when the link drops, or after 15 seconds.
    while (arrived.count > 0 && dropped.count > 0 && System.nanoTime() < giveUp) {
        main.execute { link.tick(clock()) }
        // Pushes at most one frame per 33 ms pass, and only once the link is armed and the stream
        // is connected.
        if (armed.count == 0L && stream.isConnected && sent < frames.size) {
            // The first frame is marked as a keyframe, because MediaSendGate admits nothing before
            // one. The timestamp comes from the same nanoTime clock.
            stream.push(frames[sent].encodeToByteArray(), sent == 0, SensorStream.microseconds(System.nanoTime()))
            sent += 1
        }
        Thread.sleep(33)
    }
    // STOP is sent only once every frame has arrived. Otherwise the wait below is for a drop.
    if (arrived.count == 0L) main.execute { link.disconnect(LinkMessage.stop) }
    // Gives the goodbye, or the news of a drop, time to reach both ends.
    dropped.await(if (arrived.count == 0L) 1 else 3, TimeUnit.SECONDS)
    // The listeners close only after that wait, so late messages still have somewhere to land.
    control.close()
    media.close()
}
