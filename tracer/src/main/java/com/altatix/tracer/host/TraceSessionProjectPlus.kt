/*
 * Adds two Long values; sums past Long.MAX_VALUE wrap around silently.
 */
package com.altatix.tracer.host

private val TraceSessionProjectPlus: (Long, Long) -> Long = Long::plus
