package com.altatix.tracer.sidecar


// Bound reference to Outbox.recorder.
internal class OutboxRecorderRef(outbox: Outbox) :
    Function3<String, String, Int, Boolean> by outbox::recorder
