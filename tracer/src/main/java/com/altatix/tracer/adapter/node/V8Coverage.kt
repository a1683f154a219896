package com.altatix.tracer.adapter.node

import com.altatix.jackson.mapElements
import com.altatix.tracer.protocol.Executed
import java.net.URI
import tools.jackson.databind.JsonNode

/**
 * Per-function execution via V8's precise coverage (Profiler.takePreciseCoverage): each function
 * with its run count and the lines that actually ran (lines whose innermost covering block ran).
 *
 * Scripts under node_modules, node: built-ins and stylesheets are skipped; the source text of the
 * rest is read on first sight and kept in a small cache.
 */
class V8Coverage(
    private val cdp: Cdp,
    private val maps: SourceMaps,
    private val beforeCompile: Boolean = false,
    private val source: (String) -> String?,
) {
    /** An applicable script's text, indexed for offset > line > trimmed-content lookups. */
    class Script(val text: String) {
        val starts: IntArray = buildList {
            add(0)
            text.forEachIndexed { i, c -> if (c == '\n') add(i + 1) }
        }.toIntArray()

        fun line(offset: Int): Int {
            var lo = 0
            var hi = starts.size - 1
            while (lo < hi) {
                // Rounding mid up lets lo = mid keep moving. The result is the last line start <=
                // offset, e.g. starts [0, 3] and offset 4 give line 1.
                val mid = (lo + hi + 1) ushr 1
                if (starts[mid] <= offset) lo = mid else hi = mid - 1
            }
            return lo
        }

        fun content(line: Int): IntRange? {
            val s = starts[line]
            // The end index includes the trailing newline, which the whitespace trim then drops; a
            // blank line yields null.
            val e = (if (line + 1 < starts.size) starts[line + 1] else text.length) - 1
            var a = s
            while (a <= e && text[a].isWhitespace()) a++
            var b = e
            while (b >= a && text[b].isWhitespace()) b--
            return if (a > b) null else a..b
        }
    }

    // LRU cache of script texts by url; null when the source could not be read.
    private val texts = object : LinkedHashMap<String, Script?>(64, 0.75f, true) {
        // Access order plus this check evicts the least recently used text past 256 entries.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Script?>?) = size > 256
    }

    fun start() {
        cdp.call("Profiler.startPreciseCoverage", mapOf("callCount" to true, "detailed" to true))
    }

    fun stop() {
        runCatching { cdp.call("Profiler.stopPreciseCoverage", timeoutMs = 5_000) }
    }

    fun take(slot: Int): List<Executed> {
        val scripts = cdp.call("Profiler.takePreciseCoverage", timeoutMs = 30_000)["result"] ?: return emptyList()
        val out = mutableListOf<Executed>()
        for (script in scripts) {
            val url = script["url"]?.asString() ?: ""
            if (url.isEmpty() || "/node_modules/" in url || url.startsWith("node:") || STYLESHEET.containsMatchIn(url)) continue
            val path = CpuProfiles.scriptPath(url) ?: if (SourceMaps.isUrl(url)) url else continue
            // The first range spans the whole function, so its count is the call count; uncalled
            // functions are dropped.
            val hit = script["functions"]?.filter { (it["ranges"]?.firstOrNull()?.get("count")?.asLong() ?: 0) > 0 } ?: continue
            if (hit.isEmpty()) continue
            val text = texts.getOrPut(url) { source(url)?.let { Script(it) } } ?: continue
            for (function in hit) {
                executed(function, path, text, slot)?.let(out::add)
                // Hitting the cap returns at once, dropping later functions and scripts.
                if (out.size >= MAX_FUNCTIONS) return out
            }
        }
        return out
    }

    private fun executed(function: JsonNode, script: String, text: Script, slot: Int): Executed? {
        val ranges = function["ranges"]?.mapElements { Triple(it["startOffset"].asInt(), it["endOffset"].asInt(), it["count"].asLong()) }
            ?: return null
        val (start, end, calls) = ranges.first()
        // Without block ranges only the whole function's count is known, so per-line data is
        // withheld.
        val detailed = beforeCompile || ranges.size > 1
        val name = function["functionName"]?.asString().orEmpty().ifEmpty { "(anonymous)" }
        // An anonymous function at offset 0 is the script itself.
        val fnName = if (name == "(anonymous)" && start == 0) "(top level)" else name
        val first = text.line(start)
        // endOffset is exclusive, and the clamp keeps an empty range on its start line.
        val last = text.line((end - 1).coerceAtLeast(start))
        val ranLines = (first..last).filter { line ->
            val content = text.content(line) ?: return@filter false
            // The narrowest range holding the line's first non-blank character decides whether the
            // line ran.
            val innermost = ranges.filter { (s, e, _) -> s <= content.first && content.first < e }.minByOrNull { (s, e, _) -> e - s }
            innermost != null && innermost.third > 0
        }.take(MAX_LINES)
        val origin = maps.original(script, first, start - text.starts[first])
        val file = origin?.file ?: fileOf(script)
        // Unmapped lines count only when the function itself is unmapped; mapped ones only in the function's file.
        val lines = ranLines.mapNotNull { line ->
            val mapped = maps.original(script, line, null)
            // Script lines are 0-based, hence the +1; mapped lines are passed through unchanged.
            if (mapped == null) line.takeIf { origin == null }?.plus(1) else if (mapped.file == file) mapped.line else null
        }.distinct().sorted()
        return Executed(
            function = fnName,
            file = file,
            line = (origin?.line ?: first + 1),
            calls = calls,
            lines = if (detailed) lines else emptyList(),
            slot = slot,
            detailed = detailed,
        )
    }

    private fun fileOf(script: String) = if (SourceMaps.isUrl(script)) runCatching { SourceMaps.urlPath(URI(script)) }.getOrNull() else script

    private companion object {
        const val MAX_FUNCTIONS = 5_000
        const val MAX_LINES = 2_000
        val STYLESHEET = "\\.(css|scss|sass|less|styl)(\\?|$)".toRegex()
    }
}

/**
 * Takes coverage in four slots spread over the window from a live [V8Coverage], or just
 * sleeps the window when it is null.
 */
fun exactly(coverage: V8Coverage?, windowMs: Long): List<Executed> {
    if (coverage == null) {
        Thread.sleep(windowMs)
        return emptyList()
    }
    val out = mutableListOf<Executed>()
    for (slot in 0 until 4) {
        // Integer division: windowMs = 10 sleeps 2 ms per slot, 8 ms in total.
        Thread.sleep(windowMs / 4)
        out += coverage.take(slot)
    }
    return out
}
