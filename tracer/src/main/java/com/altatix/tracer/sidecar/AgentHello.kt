/*
 * Greeting fields from an agent: token and pid required, others default empty.
 */
package com.altatix.tracer.sidecar

data class AgentHello(
    val token: String,
    val pid: Long,
    val runtime: String = "",
    val version: String = "",
    val argv: String = "",
)
