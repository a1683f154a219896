package com.altatix.tracer.protocol

/** Greeting describing the peer: protocol version, process id, OS and available adapters. */
data class Hello(val protocol: Int, val pid: Long, val os: String, val adapters: List<AdapterInfo>)
