/*
 * Gathers recorder batch, size, timing and connection limits as constants and renders the public
 * ones as a JSON object.
 */
package com.altatix.tracer.protocol

object RecorderLimits {
    const val PROTOCOL = 1
    const val BATCH_EVENTS = 4096
    const val LINE_BYTES = 1024 * 1024
    const val RECORDER_EVENTS = 43690
    const val FLUSH_MS = 25
    const val LEASE_MS = 5000
    const val SOURCE_BYTES = 512 * 1024
    internal const val INGRESS_BYTES = 8L * 1024 * 1024
    internal const val CONNECTIONS = 8

    /**
     * LINE_BYTES appears under the key batchBytes, while PROTOCOL and both internal limits are
     * left out.
     */
    fun json(): String =
        """{"batchEvents":$BATCH_EVENTS,"batchBytes":$LINE_BYTES,"recorderEvents":$RECORDER_EVENTS,"flushMs":$FLUSH_MS,"leaseMs":$LEASE_MS,"sourceBytes":$SOURCE_BYTES}"""
}
