package com.altatix.tracer.sidecar

import com.altatix.client.Json
import com.altatix.tracer.protocol.CollectorInfo
import com.altatix.tracer.protocol.RecorderLimits
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.HexFormat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * TCP listener the recorders connect to. Validates the handshake, speaks the
 * welcome first (a wrong token hears nothing of it), remembers why recorders
 * leave, hands their lines to the capture without ever waiting on them
 * (returning false turns back-pressure into counted loss), and keeps a bounded
 * outgoing queue so a frozen recorder hurts nobody else.
 */
class Collector(
  private val deliver: (String, String, Int) -> Boolean,
  private val gone: (String, String) -> Unit,
  private val pingMs: Long = 2_500,
  private val maxConnections: Int = RecorderLimits.CONNECTIONS,
) : AutoCloseable {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Port 0 takes any free port, and binding to loopback keeps other hosts from connecting.
   */
  private val server = ServerSocket(0, 16, InetAddress.getLoopbackAddress())
  /**
   * 24 random bytes give a 48-character hex token.
   */
  private val token = HexFormat.of().formatHex(ByteArray(24).also(SecureRandom()::nextBytes))
  private val connections = ConcurrentHashMap<String, Connection>()
  private val ids = AtomicLong()

  /** What recorders are told to reach and present. */
  val info = CollectorInfo("127.0.0.1:${server.localPort}", token)

  init {
    scope.launch {
      while (isActive) {
        // A failed accept yields null. The loop retries unless the server was closed, which ends
        // it.
        val socket = runCatching { runInterruptible { server.accept() } }.getOrNull()
        if (socket == null) {
          if (server.isClosed) break
          continue
        }
        launch { serve(socket) }
      }
    }
  }

  /** One recorder's mailbox: its socket, a bounded outgoing queue and its count of lost lines. */
  private class Connection(val id: String, val socket: Socket) {
    val outgoing = Channel<String>(64)
    val dropped = AtomicInteger()
  }

  /** Handles one recorder from handshake to disconnect. A bad hello or token is
   *  closed without a reply. */
  internal suspend fun serve(socket: Socket) {
    var connection: Connection? = null
    var reason = "The program disconnected."
    try {
      socket.tcpNoDelay = true
      // Lines longer than 1 MiB end the connection.
      val reader = LineReader(socket.getInputStream(), RecorderLimits.LINE_BYTES)
      val out = socket.getOutputStream()

      // Prove their hand before listening to them at all.
      socket.soTimeout = 5_000
      // The hello must arrive within 5 s. A timeout here closes the socket without calling gone,
      // since no connection exists yet.
      val first = runInterruptible { reader.readLine() } ?: return
      val hello = runCatching { Json.mapper.readValue(first, RecorderHello::class.java) }.getOrNull()
        ?: return
      if (hello.type != "hello") return
      val offered = hello.token.toByteArray(Charsets.UTF_8)
      val expected = token.toByteArray(Charsets.UTF_8)
      // Compares every byte regardless of where they first differ, so the reply time does not show
      // how much of the token matched.
      if (!MessageDigest.isEqual(offered, expected)) return

      // Counted and registered under one lock, so recorders that finish their handshake together
      // cannot pass the limit.
      val refusal = synchronized(connections) {
        when {
          hello.protocol != RecorderLimits.PROTOCOL ->
            "This recorder speaks protocol ${hello.protocol}; wtfcode needs ${RecorderLimits.PROTOCOL}. Update whichever is older."
          connections.size >= maxConnections ->
            "$maxConnections recorders are connected already."
          else -> {
            connection = Connection("c${ids.incrementAndGet()}", socket).also { connections[it.id] = it }
            null
          }
        }
      }
      if (refusal != null) {
        // Tell the recorder why it is turned away.
        runInterruptible {
          // Written directly because no writer exists yet for this socket.
          out.write(("{\"type\":\"refused\",\"message\":${Json.write(refusal)}}\n").toByteArray(Charsets.UTF_8))
          out.flush()
        }
        return
      }

      // Welcome goes first and advertises nothing to capture.
      val joined = connection!!
      // Reads may now idle indefinitely. A recorder that stops reading is caught instead by the
      // write timeout or by a ping finding its queue full.
      socket.soTimeout = 0
      socket.keepAlive = true
      // The queue is new and empty, so this trySend succeeds. The writer has not started, so the
      // welcome is always the first line out, ahead of any ping.
      joined.outgoing.trySend(
        "{\"type\":\"welcome\",\"protocol\":${RecorderLimits.PROTOCOL},\"limits\":${RecorderLimits.json()}," +
          "\"control\":$IDLE}"
      )

      val writer = scope.launch { write(joined, out) }
      val pinger = scope.launch {
        while (isActive) {
          delay(pingMs)
          send(joined.id, PING)
        }
      }

      try {
        // The hello reaches the capture as the connection's first line.
        hand(joined, Json.write(hello.forHost()))

        while (true) {
          val line = runInterruptible { reader.readLine() } ?: break
          if (line.isNotBlank()) hand(joined, line)
        }
      } finally {
        pinger.cancel()
        writer.cancel()
      }
    } catch (e: LineTooLong) {
      reason = "The program sent a line over the limit; its connection was closed."
    } catch (e: SocketTimeoutException) {
      reason = "The program stopped reporting."
    } catch (e: Exception) {
      // Any other failure keeps the default reason.
    } finally {
      runCatching { socket.close() }
      // Only connections that passed the handshake are reported to gone. A rejected hello is never
      // reported.
      connection?.let {
        connections.remove(it.id)
        // Closing the queue ends the writer's loop. Later send calls find no entry and return
        // false.
        it.outgoing.close()
        gone(it.id, reason)
      }
    }
  }

  private fun hand(connection: Connection, line: String) {
    // Only the count that was reported is subtracted. For example, three lines lost, then the next
    // one accepted with dropped=3, brings the count back to 0.
    val dropped = connection.dropped.get()
    if (deliver(connection.id, line, dropped)) {
      connection.dropped.addAndGet(-dropped)
    } else {
      connection.dropped.incrementAndGet()
    }
  }

  /** Everything that leaves this socket passes here, bounded in time, so a
   *  recorder that stopped reading is dropped rather than queued forever. */
  private suspend fun write(connection: Connection, out: OutputStream) {
    try {
      for (line in connection.outgoing) {
        // A write blocked past WRITE_MS stops the loop. The socket close below then ends serve's
        // read.
        withTimeoutOrNull(WRITE_MS) {
          runInterruptible {
            out.write((line + "\n").toByteArray(Charsets.UTF_8))
            out.flush()
          }
        } ?: break
      }
    } catch (e: Exception) {
      // The socket is closed below; serve() reports the end.
    } finally {
      runCatching { connection.socket.close() }
    }
  }

  /** False on unknown or gone, so a caller never pretends a command landed. */
  fun send(connection: String, line: String): Boolean {
    val target = connections[connection] ?: return false
    if (target.outgoing.trySend(line).isSuccess) return true
    // A full queue means the recorder stopped reading; closing its socket
    // lets serve() clean up and report it.
    runCatching { target.socket.close() }
    return false
  }

  /** Permanent: closes the server, every connection and the scope. */
  override fun close() {
    runCatching { server.close() }
    // Closing the sockets unblocks their reads, so each serve() runs its cleanup.
    connections.values.forEach { runCatching { it.socket.close() } }
    scope.cancel()
  }

  internal val connected: Int get() = connections.size

  private companion object {
    /** Sent to each recorder every pingMs. */
    const val PING = "{\"type\":\"ping\"}"
    const val WRITE_MS = 5_000L
    /** Control state with nothing being recorded. */
    const val IDLE = "{\"session\":null,\"epoch\":0,\"recording\":false,\"producers\":[],\"all\":false}"
  }
}
