/*
 * Adapts the tracer into a message callback, passing each incoming message to onEvent.
 */
package com.altatix.tracer.host

import com.altatix.tracer.protocol.Message

private class SidecarEventForwarder(private val receiver: DefaultExecutionTracer) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        receiver.onEvent(msg)
    }
}
