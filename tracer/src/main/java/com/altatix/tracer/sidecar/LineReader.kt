package com.altatix.tracer.sidecar

import java.io.InputStream

/**
 * Reads newline-terminated lines off a blocking [InputStream] a buffer at a time.
 *
 * The line buffer grows as the stream demands; [maxBytes] bounds a single line.
 */
class LineReader(private val input: InputStream, private val maxBytes: Int) {
    private val buffer = ByteArray(64 * 1024)
    private var from = 0
    private var to = 0
    private var line = ByteArray(8 * 1024)

    /** The next line without its terminator, or null at end of stream. */
    fun readLine(): String? {
        var length = 0
        while (true) {
            if (from == to) {
                // At end of stream a partial last line is still returned; null comes only when
                // nothing was read.
                to = input.read(buffer).takeIf { it >= 0 } ?: return length.takeIf { it > 0 }?.let { String(line, 0, it, Charsets.UTF_8) }
                from = 0
            }
            val end = (from until to).firstOrNull { buffer[it] == NEWLINE } ?: to
            val count = end - from
            // This is checked before copying, so a line of exactly maxBytes passes, and a trailing
            // \r counts toward it.
            if (length + count > maxBytes) throw LineTooLong(maxBytes)
            // The buffer doubles, or jumps straight to the needed size: 8 KiB grows to 16 KiB.
            if (length + count > line.size) line = line.copyOf(maxOf(line.size * 2, length + count))
            System.arraycopy(buffer, from, line, length, count)
            length += count
            if (end < to) {
                from = end + 1
                // Drop the \r of a CRLF ending.
                if (length > 0 && line[length - 1] == RETURN) length--
                return String(line, 0, length, Charsets.UTF_8)
            }
            from = to
        }
    }

    private companion object {
        const val NEWLINE = 0x0A.toByte()
        const val RETURN = 0x0D.toByte()
    }
}
