/*
 * Pairs a collector address with its token as plain data.
 */
package com.altatix.tracer.protocol

data class CollectorInfo(
    val address: String,
    val token: String,
)
