package com.altatix.tracer.recording

import com.altatix.client.response.RecorderProducerResponse
import java.util.concurrent.ConcurrentHashMap

/** One enrolled producer: an instrumented JVM or a Vite module-instrumentation stream. */
class RecorderConnection(
    val id: String,
    val kind: String,
    val name: String,
    val root: String,
    val urls: List<String>,
    val pid: Long,
    val runtime: String,
    val version: String,
    val capabilities: List<String>,
    val note: String?,
    val joinedAt: Long,
    /** Process identity tag, when the producer arrives tagged. */
    val tag: String? = null,
) {
    /** Producers announced on this connection, by id. */
    val producers: LinkedHashMap<String, RecorderProducerResponse> = LinkedHashMap<String, RecorderProducerResponse>()

    /**
     * Recorded sources keyed by int. A concurrent map, unlike producers, so concurrent writers
     * don't need outside locking.
     */
    val sources: ConcurrentHashMap<Int, SourceVersion> = ConcurrentHashMap<Int, SourceVersion>()

    /**
     * Running byte count that sits beside sources. It starts at zero, and nothing in this class
     * updates it.
     */
    var sourceBytes: Long = 0L

    /** Set once the connection has ended. */
    var gone: Boolean = false

    /** The recorded host status. */
    var status: String? = null

    /**
     * The grouping identity — what one device instance means across reloads and restarts. Whole-child producers are
     * one unit per app; top-of-file producers are one unit per module.
     */
    val identity: String
        get() = "$kind|$root|$name"

    /** Whole-child producers cannot be disabled independently; their name IS the identity. */
    val whole: Boolean
        get() = kind != "vite"
}
