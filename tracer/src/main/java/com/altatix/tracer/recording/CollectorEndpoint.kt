package com.altatix.tracer.recording

/** A collector endpoint address and the token that goes with it. */
data class CollectorEndpoint(
    val address: String,
    val token: String,
)
