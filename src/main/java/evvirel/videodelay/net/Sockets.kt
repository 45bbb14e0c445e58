/*
 * Configures TCP sockets for low latency and quick dead-peer detection, classifies connection
 * errors, and wraps socket streams. configure turns on TCP_NODELAY and keepalive, then sets the
 * keepalive idle time through whichever reflective path works: the JDK extended option first, then
 * the Android Os call. The error checks walk an exception's cause chain and match exception types
 * or message substrings. isRefused rejects anything isMissingNetwork already matches. The stream
 * wrappers let an upper layer close its streams while the socket stays open.
 */
package evvirel.videodelay.net

import java.io.FileDescriptor
import java.net.Socket

object Sockets {
  // segundos de inactividad antes del primer sondeo keepalive (TCP_KEEPIDLE)
  const val keepaliveIdleSeconds = 2

  fun configure(socket: Socket) {
    runCatching { socket.tcpNoDelay = true }
    try {
      socket.keepAlive = true
    } catch (_: Exception) {
      // if keepalive cannot be enabled, setting the idle time is pointless, so neither reflective
      // path runs.
      return
    }
    // the Android path runs only when the JDK option fails, for example when jdk.net is absent.
    if (jdkKeepIdle(socket)) return
    androidKeepIdle(socket)
  }

  private fun jdkKeepIdle(socket: Socket): Boolean =
    runCatching {
      val option = Class.forName("jdk.net.ExtendedSocketOptions")
        .getField("TCP_KEEPIDLE")
        .get(null) as java.net.SocketOption<Any>
      val set = Socket::class.java.getMethod(
        "setOption",
        java.net.SocketOption::class.java,
        Any::class.java,
      )
      // any failure in lookup or invoke becomes false through getOrDefault.
      set.invoke(socket, option, keepaliveIdleSeconds)
      true
    }.getOrDefault(false)

  // Android no trae jdk.net: por reflexion con Os.setsockoptInt.
  // IPPROTO_TCP se lee de OsConstants; TCP_KEEPIDLE = 4. El fd se toma via
  // ParcelFileDescriptor y se cierra al terminar.
  private fun androidKeepIdle(socket: Socket): Boolean =
    runCatching {
      val pfdClass = Class.forName("android.os.ParcelFileDescriptor")
      val fromSocket = pfdClass.getMethod("fromSocket", Socket::class.java)
        .invoke(null, socket)
      try {
        val fd = pfdClass.getMethod("getFileDescriptor").invoke(fromSocket)
        val ipprotoTcp = Class.forName("android.system.OsConstants")
          .getField("IPPROTO_TCP")
          .getInt(null)
        Class.forName("android.system.Os")
          .getMethod(
            "setsockoptInt",
            FileDescriptor::class.java,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
          )
          .invoke(null, fd, ipprotoTcp, 4, keepaliveIdleSeconds)
        true
      } finally {
        pfdClass.getMethod("close").invoke(fromSocket)
      }
    }.getOrDefault(false)

  // no hay red: NoRouteToHostException o errnos de interfaz caida
  fun isMissingNetwork(error: Throwable): Boolean =
    error.chain().any {
      // matching ignores case, so a message containing "network is unreachable" counts too.
      it is java.net.NoRouteToHostException || missingNetwork.any { n -> it.message?.contains(n, true) == true }
    }

  // el host rechaza la conexion: "refused" en el mensaje o una
  // `java.net.ConnectException` sin mensaje, siempre que haya red.
  fun isRefused(error: Throwable): Boolean =
    !isMissingNetwork(error) && error.chain().any { t ->
      refused.any { t.message?.contains(it, ignoreCase = true) == true } ||
        t is java.net.ConnectException && t.message == null
    }

  private val missingNetwork = listOf(
    "ENETDOWN",
    "ENETUNREACH",
    "EHOSTUNREACH",
    "EHOSTDOWN",
    "Network is down",
    "Network is unreachable",
    "No route to host",
    "Host is down",
  )

  private val refused = listOf("ECONNREFUSED", "Connection refused")

  private fun Throwable.chain(): Sequence<Throwable> =
    generateSequence(this) { it.takeIf { t -> t.cause != null && t.cause !== t }?.cause }.take(8)

  fun tlsInput(socket: Socket): java.io.InputStream =
    object : java.io.FilterInputStream(socket.getInputStream()) {
      override fun close() {}
    }

  fun tlsOutput(socket: Socket): java.io.OutputStream =
    object : java.io.FilterOutputStream(socket.getOutputStream()) {
      // writes the whole range in one call instead of FilterOutputStream's default of one byte at
      // a time.
      override fun write(b: ByteArray, off: Int, len: Int) {
        out.write(b, off, len)
      }

      // only flushes, so closing this stream leaves the socket open.
      override fun close() {
        runCatching { out.flush() }
      }
    }

  /**
   * gives "ConnectException: Connection refused", or just the class name when the message is null.
   */
  fun describe(error: Throwable): String = listOfNotNull(
    error::class.java.simpleName,
    error.message,
  ).joinToString(": ")
}
