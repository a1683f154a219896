/*
 * Declares the protocol version as a compile-time constant, currently 5.
 */
package com.altatix.tracer.protocol

const val PROTOCOL_VERSION: Int = 5
