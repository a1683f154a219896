package com.altatix.tracer.protocol

/** A command message; [op] names the command and every optional field defaults to null (or false). */
data class Command(
    val id: Long,
    val op: String,
    val pid: Long? = null,
    val startedAt: Long? = null,
    val intervalMs: Int? = null,
    val session: String? = null,
    val adapter: String? = null,
    val target: String? = null,
    val exact: Boolean = false,
    val connection: String? = null,
    val line: String? = null,
    val agent: String? = null,
    val options: String? = null,
    val root: String? = null,
)
