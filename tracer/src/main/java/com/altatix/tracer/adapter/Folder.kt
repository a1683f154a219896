package com.altatix.tracer.adapter

import com.altatix.tracer.protocol.FoldedStack
import com.altatix.tracer.protocol.Frame

/**
 * Counts identical (thread, frames) stacks instead of storing every sample.
 */
internal class Folder {
    private val counts = LinkedHashMap<Pair<String, List<Frame>>, Int>()

    var samples = 0
        private set

    /**
     * This is set from outside and never added to samples.
     */
    var idle = 0

    fun add(
        thread: String,
        frames: List<Frame>,
        count: Int = 1,
    ) {
        // A sample with no frames or no count adds nothing.
        if (frames.isEmpty() || count <= 0) return
        // Repeated stacks merge: adding thread t with frames [a, b] at counts 2 then 3 leaves one
        // entry of weight 5 and samples at 5.
        counts.merge(thread to frames, count) { a, b -> a + b }
        samples += count
    }

    fun window(): Window = Window(samples, idle, counts.map { (key, weight) -> FoldedStack(key.first, key.second, weight) })
}
