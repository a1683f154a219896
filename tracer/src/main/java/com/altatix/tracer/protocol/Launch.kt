package com.altatix.tracer.protocol

/** The launch recipe returned by a `launch` request. */
data class Launch(
  val session: String,
  val adapter: String,
  val runtime: String,
  val intervalMs: Int,
  val env: Map<String, String>,
  val shell: String,
  val note: String,
)
