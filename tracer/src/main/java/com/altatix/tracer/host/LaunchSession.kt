/*
 * Builds a TraceSession for a launched process from the Launch request, the waiting process
 * response and optional adapter info, then registers it with the tracer through keep before
 * returning it.
 */
package com.altatix.tracer.host

import com.altatix.client.response.TraceLaunchResponse
import com.altatix.client.response.TracedProcessResponse
import com.altatix.tracer.protocol.AdapterInfo
import com.altatix.tracer.protocol.Launch

internal class LaunchSession(
    private val launch: Launch,
    private val waiting: TracedProcessResponse,
    private val adapterInfo: AdapterInfo?,
    private val tracer: DefaultExecutionTracer,
) {
    suspend operator fun invoke(): TraceSession {
        // Capabilities become empty when adapterInfo or its capabilities are null, and the session
        // also carries a launch record copied from the request fields.
        val tracing = TraceSession(
            launch.session,
            waiting,
            launch.adapter,
            launch.note,
            launch.intervalMs,
            adapterInfo?.capabilities.orEmpty(),
            tracer.now(),
            tracer.resolver,
            tracer.histories,
            launch = TraceLaunchResponse(
                launch.adapter,
                launch.runtime,
                launch.env,
                launch.shell,
                launch.note,
            ),
        )
        tracer.keep(tracing)
        return tracing
    }
}
