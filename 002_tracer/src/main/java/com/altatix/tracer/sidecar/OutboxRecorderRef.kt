package com.altatix.tracer.sidecar

import kotlin.jvm.functions.Function3

// Bound reference to Outbox.recorder.
internal class OutboxRecorderRef(outbox: Outbox) :
    Function3<String, String, Int, Boolean> by outbox::recorder
