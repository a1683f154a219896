package com.altatix.tracer.adapter

import java.nio.file.Path

/**
 * The single contract an adapter implements.
 */
interface TraceAdapter {
    /** Stable identity of the adapter. */
    val id: String

    /** Human label for the runtime. */
    val runtime: String

    /** The capabilities this adapter provides. */
    val capabilities: Set<Capability>

    /** Why this adapter cannot trace on the host, or null when it is available. */
    val unavailable: String?

    /** Whether this adapter owns [process]. */
    fun recognizes(process: ProcessCandidate): Boolean

    /** A short name for [process]; the default is the last segment of its command path. */
    fun name(process: ProcessCandidate): String =
        Path.of(process.command).fileName?.toString() ?: process.command

    /** A human-readable one-line description of [process]. */
    fun describe(process: ProcessCandidate): String

    /** Attach to [process] and return the live source that yields windows. */
    fun attach(process: ProcessCandidate, options: TraceOptions): TraceSource

    /**
     * Plan how a program is traced from launch at [endpoint] with [options]. The default refuses.
     */
    fun prepareLaunch(endpoint: LaunchEndpoint, options: TraceOptions): LaunchPlan =
        throw AttachRefused("$id cannot trace a program from launch.")

    /**
     * Launch [target] and attach to it, handing back the source that yields its windows. The default refuses.
     */
    fun start(target: String, options: TraceOptions): Started =
        throw AttachRefused("$id cannot start a program.")
}
