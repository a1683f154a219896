package com.altatix.tracer

/** Thrown when a tracer operation is refused, with the status the caller should map it to. */
class TracerException(
    val status: Int,
    override val message: String,
) : RuntimeException(message)
