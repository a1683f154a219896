/*
 * Runs a Collector whose line and gone callbacks record into lists, then dials it as a raw client
 * to check how it treats a wrong token, a wrong protocol and an overlong line.
 */
package com.altatix.tracer.sidecar

import com.altatix.tracer.eventually
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CollectorTest {
    private val lines = CopyOnWriteArrayList<String>()
    private val gone = CopyOnWriteArrayList<String>()
    private val collector = Collector({ _, line, _ -> lines.add(line) }, { _, reason -> gone.add(reason) })

    /**
     * Sends one hello line, lets then write more, and reads one reply with a 10 second timeout;
     * null means the collector closed the connection without answering.
     */
    private fun connect(hello: String, then: (Socket) -> Unit = {}): String? {
        val (host, port) = collector.info.address.split(":")
        return Socket(host, port.toInt()).use { socket ->
            socket.getOutputStream().write("$hello\n".toByteArray())
            then(socket)
            socket.soTimeout = 10_000
            socket.getInputStream().bufferedReader().readLine()
        }
    }

    @Test
    fun `a wrong token hears nothing, another protocol is refused, an overlong line ends the connection`() {
        assertNull(connect("""{"type":"hello","protocol":1,"token":"guess"}"""))
        assertContains(connect("""{"type":"hello","protocol":2,"token":"${collector.info.token}"}""")!!, "\"type\":\"refused\"")
        // Neither rejected hello counts as a connection.
        assertEquals(0, collector.connected)
        // A valid hello is followed by 1_048_577 bytes with no newline, which is one byte past
        // 1_048_576.
        connect("""{"type":"hello","protocol":1,"token":"${collector.info.token}"}""") { socket ->
            socket.getOutputStream().write(ByteArray(1_048_577) { 'x'.code.toByte() })
        }
        assertContains(eventually { gone.firstOrNull() }, "over the limit")
        // Only the hello reached the line callback; the overlong line never did.
        assertTrue(lines.single().contains("\"type\":\"hello\""))
        collector.close()
    }
}
