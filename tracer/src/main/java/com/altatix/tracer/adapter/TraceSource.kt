package com.altatix.tracer.adapter

/**
 * The live source of one process's samples.
 */
interface TraceSource : AutoCloseable {
    /** One drained window of folded stacks, its sample count, and how many were dropped. */
    fun window(): Window

    /** A note attached to the session record, or empty. */
    val note: String

    /** The sampling interval actually in force. */
    val intervalMs: Int
}
