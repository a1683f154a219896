/*
 * Holds one process's identity, command line, runtime and capabilities; cwd, ports and listens may
 * be omitted and default to empty.
 */
package com.altatix.tracer.protocol

data class ProcessInfo(
    val pid: Long,
    val startedAt: Long,
    val name: String,
    val command: String,
    val args: String,
    val runtime: String,
    val adapter: String,
    val usable: Boolean,
    val capabilities: List<String>,
    val detail: String,
    val cwd: String? = null,
    val ports: List<Int> = emptyList(),
    val listens: List<String> = emptyList()
)
