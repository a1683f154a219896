package com.altatix.tracer.protocol

/** A single stack frame; everything but [function] is optional, and [native] marks native frames. */
data class Frame(
    val function: String,
    val owner: String? = null,
    val file: String? = null,
    val line: Int? = null,
    val native: Boolean = false,
)
