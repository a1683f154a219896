package com.altatix.tracer.sidecar

import java.io.OutputStream

import kotlinx.coroutines.runInterruptible

/**
 * Writes one line and flushes it.
 *
 * The write runs under `runInterruptible`, so cancelling the coroutine interrupts a blocked write.
 */
internal suspend fun writeLine(out: OutputStream, line: String) = runInterruptible {
    out.write(line.toByteArray(Charsets.UTF_8))
    out.write('\n'.code)
    // Flush per line so the peer sees each message without waiting for more.
    out.flush()
}
