/*
 * Stack frame fields sent by the agent; only the function name is required.
 */
package com.altatix.tracer.sidecar

data class AgentFrame(val function: String, val owner: String? = null, val file: String? = null, val line: Int? = null)
