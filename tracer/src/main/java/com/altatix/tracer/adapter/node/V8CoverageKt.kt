@file:JvmName("V8CoverageKt")

package com.altatix.tracer.adapter.node

import com.altatix.tracer.protocol.Executed

/**
 * Takes coverage in four slots spread over the window from a live [V8Coverage], or just
 * sleeps the window when it is null.
 */
fun exactly(coverage: V8Coverage?, windowMs: Long): List<Executed> {
    if (coverage == null) {
        Thread.sleep(windowMs)
        return emptyList()
    }
    val out = mutableListOf<Executed>()
    for (slot in 0 until 4) {
        // Integer division: windowMs = 10 sleeps 2 ms per slot, 8 ms in total.
        Thread.sleep(windowMs / 4)
        out += coverage.take(slot)
    }
    return out
}
