package com.altatix.tracer.recording

import com.altatix.client.response.RecordedBoundaryResponse
import com.altatix.client.response.RecordedFunctionResponse
import com.altatix.tracer.protocol.RecorderLimits
import tools.jackson.databind.JsonNode

// One version of one source file's instrumentation: the probe map plus, optionally, the
// text it was injected from.
class SourceVersion(
    val source: Int,
    val key: String,
    val path: String?,
    val className: String?,
    val hash: String?,
    val language: String,
    val probes: IntArray,
    val functions: List<RecordedFunctionResponse>,
    val unsupported: List<RecordedBoundaryResponse>,
    var text: String?,
) {
    // Rough in-memory size estimate.
    val bytes: Long
        get() =
            200 +
                4L * probes.size +
                2L * (text?.length ?: 0) +
                functions.sumOf { 40L + 2L * it.name.length }

    // Drops the source text to free memory.
    fun withoutText() {
        // Clearing the text lowers bytes by two per character, so a 1,000-character text frees
        // 2,000 of the estimate.
        text = null
    }

    companion object {
        /**
         * An oversized probe array rejects the whole frame, while extra functions are only
         * truncated.
         */
        private const val MAX_PROBES = 400_000
        private const val MAX_FUNCTIONS = 50_000

        // Returns null when the definition frame is malformed.
        fun read(node: JsonNode): SourceVersion? {
            val sourceIndex = node.path("source")
            // A missing, fractional or negative source index rejects the frame.
            if (!sourceIndex.isIntegralNumber || sourceIndex.asInt() < 0) return null
            val encoded = node.path("probes")
            // Probes come in groups of four values, so a length that is not a multiple of 4 cannot
            // be split and is rejected.
            if (!encoded.isArray || encoded.size() % 4 != 0 || encoded.size() > MAX_PROBES) return null
            // Every probe value must be integral; asInt() would otherwise truncate or coerce it.
            val probes = IntArray(encoded.size()) { if (encoded[it].isIntegralNumber) encoded[it].asInt() else return null }
            // Text longer than RecorderLimits.SOURCE_BYTES characters is dropped entirely rather than
            // cut, so a partial text is never kept.
            val text = node.path("text").let { if (it.isString) it.asString()?.takeIf { value -> value.length <= RecorderLimits.SOURCE_BYTES } else null }
            return SourceVersion(
                source = sourceIndex.asInt(),
                key = node.path("key").asString("").take(200),
                path = node.path("path").let { if (it.isString) it.asString()?.take(2000) else null },
                className = node.path("class").let { if (it.isString) it.asString()?.take(500) else null },
                hash = node.path("hash").let { if (it.isString) it.asString()?.take(128)?.lowercase() else null },
                language = node.path("language").asString("").take(24),
                probes = probes,
                functions = node.path("functions").take(MAX_FUNCTIONS).map {
                    // Missing fields fall back to an empty name and line 0 instead of rejecting
                    // the entry.
                    RecordedFunctionResponse(it.path("name").asString("").take(300), it.path("line").asInt(0), it.path("endLine").asInt(0))
                },
                unsupported = node.path("unsupported").take(2000).map {
                    RecordedBoundaryResponse(it.path("line").asInt(0), it.path("reason").asString("").take(200))
                },
                text = text,
            )
        }
    }
}
