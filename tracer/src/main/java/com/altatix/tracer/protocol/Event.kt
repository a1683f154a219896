package com.altatix.tracer.protocol

/** Event kind names used in protocol messages. */
object Event {
    /**
     * Values go on the wire; changing one breaks peers expecting it.
     */
    const val SAMPLES = "samples"
    const val ENDED = "ended"
    const val CONNECTED = "connected"
    const val DISCONNECTED = "disconnected"
    const val RECORDER = "recorder"
    const val RECORDER_GONE = "recorder-gone"
}
