package com.altatix.tracer.protocol

/** Execution data for one function: its call count and the lines that ran. */
data class Executed(
    val function: String,
    val file: String?,
    val line: Int?,
    val calls: Long,
    val lines: List<Int>,
    val slot: Int = 0,
    val detailed: Boolean = true,
)
