/*
 * Declares the suspend operations of a tracer: listing processes, opening sessions by pid, adapter
 * or target, then resetting, detaching, discarding and querying them by session id.
 */
package com.altatix.tracer

import com.altatix.client.response.TraceSessionResponse
import com.altatix.client.response.TracerProcessesResponse

/**
 * The tracer's single seam: listing processes and opening, resetting and closing trace sessions.
 */
interface ExecutionTracer : AutoCloseable {
    /** Everything on this machine that a tracer could claim. */
    suspend fun processes(): TracerProcessesResponse

    /**
     * intervalMs and exact default to null and false, so a caller may pass only pid and startedAt.
     */
    suspend fun attach(
        pid: Long,
        startedAt: Long,
        intervalMs: Int? = null,
        exact: Boolean = false,
    ): TraceSessionResponse

    suspend fun launch(adapter: String, intervalMs: Int? = null): TraceSessionResponse

    suspend fun start(
        adapter: String,
        target: String,
        intervalMs: Int? = null,
        exact: Boolean = false,
    ): TraceSessionResponse

    suspend fun reset(id: String): TraceSessionResponse

    suspend fun detach(id: String): TraceSessionResponse

    suspend fun discard(id: String)

    suspend fun sessions(): List<TraceSessionResponse>

    /**
     * Without a scope argument the session is looked up with scope "project".
     */
    suspend fun session(
        id: String,
        scope: String = "project",
    ): TraceSessionResponse

    companion object {
        /**
         * Entry-point class name in the FileNameKt form Kotlin uses for top-level declarations.
         */
        const val SIDECAR_MAIN = "com.altatix.tracer.sidecar.SidecarKt"
    }
}
