/*
 * Adapts the tracer into a callback passing each exit reason to onExit.
 */
package com.altatix.tracer.host

private class SidecarExitForwarder(private val receiver: DefaultExecutionTracer) : (String) -> Unit {
    override fun invoke(reason: String) {
        receiver.onExit(reason)
    }
}
