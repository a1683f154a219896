/*
 * Exposes System.currentTimeMillis as a singleton zero-argument function reference whose invoke
 * returns the current epoch milliseconds as Any?.
 */
package com.altatix.tracer.host

import kotlin.jvm.internal.FunctionReferenceImpl

private object CurrentTimeMillisReference : FunctionReferenceImpl(
    0,
    System::class.java,
    "currentTimeMillis",
    "currentTimeMillis()J",
    0,
), Function0<Any?> {
    override fun invoke(): Any? = System.currentTimeMillis()
}
