/*
 * Binds defaultCommand to a given SidecarConnection.Companion receiver as a zero-argument
 * function; invoke casts the stored receiver back, so a receiver of another type fails there.
 */
package com.altatix.tracer.host

import kotlin.jvm.internal.FunctionReferenceImpl

private class DefaultCommandReference(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    SidecarConnection.Companion::class.java,
    "defaultCommand",
    "defaultCommand()Ljava/util/List;",
    0,
), Function0<Any?> {
    override fun invoke(): Any? = (receiver as SidecarConnection.Companion).defaultCommand()
}
