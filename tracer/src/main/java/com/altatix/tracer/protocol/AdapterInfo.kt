/*
 * Describes one adapter, with unavailable left null unless a reason is given.
 */
package com.altatix.tracer.protocol

data class AdapterInfo(
    val id: String,
    val runtime: String,
    val capabilities: List<String>,
    val unavailable: String? = null,
)
