package com.altatix.tracer.adapter

/** An address to connect to and the token it requires. */
data class LaunchEndpoint(
    val address: String,
    val token: String,
)
