package evvirel.videodelay.net

import java.net.InetAddress

/** Where a console is listening, as service discovery reports it. */
data class ConsoleEndpoint(val host: InetAddress, val port: Int)
