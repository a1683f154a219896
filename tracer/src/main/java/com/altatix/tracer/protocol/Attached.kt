/*
 * Carries the result of an attach, with exact defaulting to false.
 */
package com.altatix.tracer.protocol

data class Attached(
    val session: String,
    val adapter: String,
    val intervalMs: Int,
    val note: String,
    val process: ProcessInfo,
    val exact: Boolean = false,
)
