package com.altatix.tracer.adapter.planned

import com.altatix.tracer.adapter.AttachRefused
import com.altatix.tracer.adapter.Capability
import com.altatix.tracer.adapter.ProcessCandidate
import com.altatix.tracer.adapter.TraceAdapter
import com.altatix.tracer.adapter.TraceOptions
import com.altatix.tracer.adapter.TraceSource

/**
 * An adapter for a runtime that is named but cannot be traced. It has no capabilities and reports [reason] as
 * why it is unavailable. It still recognizes its processes, by executable name or by [prefix], so that
 * describing or attaching to one answers with [reason] instead of failing later.
 */
class PlannedAdapter(
    override val id: String,
    override val runtime: String,
    private val executables: Set<String>,
    private val reason: String,
    private val prefix: String? = null,
) : TraceAdapter {

    override val capabilities: Set<Capability> = emptySet()
    /**
     * Always set, since this adapter has nothing to offer.
     */
    override val unavailable: String = reason

    override fun recognizes(process: ProcessCandidate): Boolean =
        process.executable in executables || prefix?.let { process.executable.startsWith(it) } == true

    override fun describe(process: ProcessCandidate): String = reason

    /**
     * Always refuses, so no trace source is ever made for this runtime.
     */
    override fun attach(process: ProcessCandidate, options: TraceOptions): TraceSource =
        throw AttachRefused(reason)
}
