/*
 * Numeric codes for event gap reasons, looked up by name.
 */
package com.altatix.tracer.recording

internal object GapReason {
    const val OVERFLOW = 1
    const val COLLECTOR = 2
    const val UNREPORTED = 3
    const val LANES = 4

    /**
     * Any name not listed, including "unreported", yields UNREPORTED.
     */
    fun of(name: String): Int = when (name) {
        "overflow" -> OVERFLOW
        "collector" -> COLLECTOR
        "lanes" -> LANES
        else -> UNREPORTED
    }
}
