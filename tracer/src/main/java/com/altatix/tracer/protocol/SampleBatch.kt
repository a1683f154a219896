/*
 * Carries one numbered sampling window with its bounds, sample, idle and dropped counts, and
 * folded stacks.
 */
package com.altatix.tracer.protocol

data class SampleBatch(
    val seq: Long,
    val windowStart: Long,
    val windowEnd: Long,
    val samples: Int,
    val idle: Int,
    val dropped: Int,
    val stacks: List<FoldedStack>,
    val executed: List<Executed> = emptyList()
)
