package com.altatix.tracer.host

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Each invoke reads the wall clock afresh; nothing is cached.
 */
private object CurrentTimeMillisReference : FunctionReferenceImpl(
    0,
    System::class.java,
    "currentTimeMillis",
    "currentTimeMillis()J",
    0,
), Function0<Long> {
    override fun invoke(): Long = System.currentTimeMillis()
}
