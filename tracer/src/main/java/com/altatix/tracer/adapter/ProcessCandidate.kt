package com.altatix.tracer.adapter

import java.nio.file.Path

/**
 * A process an adapter might trace.
 */
data class ProcessCandidate(
    val pid: Long,
    val startedAt: Long,
    val command: String,
    val args: String,
    val jvmDisplayName: String? = null,
) {
    /** The last [command] path segment, or empty when there is none. */
    val executable: String get() = Path.of(command).fileName?.toString() ?: ""
}
