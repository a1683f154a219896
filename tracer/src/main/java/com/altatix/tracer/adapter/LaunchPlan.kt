package com.altatix.tracer.adapter

/**
 * How to launch a traced process: its environment, a shell line, and a note.
 */
data class LaunchPlan(
    val env: Map<String, String>,
    val shell: String,
    val note: String,
)
