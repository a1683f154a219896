/*
 * window rebuilds the call tree of a V8 profile from each node's children. For every node with
 * hits, it walks up through the parents to get the stack, innermost first, and adds that stack to
 * a Folder with its hit count. Frames are built once per node id and mapped back through the
 * source maps. Idle and program nodes only add to the idle count.
 */
package com.altatix.tracer.adapter.node

import com.altatix.tracer.adapter.Folder
import com.altatix.tracer.adapter.Window
import com.altatix.tracer.protocol.Frame
import java.net.URI
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/** V8 CPU profiles (`Profiler.stop`) folded into windows. */
object CpuProfiles {
    private val IDLE = setOf("(idle)", "(program)")

    /** Each sampled node's stack, innermost first, mapped through [maps]; idle and program nodes count as idle. */
    fun window(profile: JsonNode?, maps: SourceMaps, thread: String = "main"): Window {
        val folder = Folder()
        val nodes = profile?.get("nodes") ?: return folder.window()
        val byId = nodes.associateBy { it.path("id").asLong() }
        val parents = HashMap<Long, Long>()
        // Nodes list their children, not their parent, so the child-to-parent map is built first.
        for (node in nodes) for (child in node.path("children")) parents[child.asLong()] = node.path("id").asLong()
        val frames = HashMap<Long, Frame?>()
        for (node in nodes) {
            val hits = node.path("hitCount").asInt(0)
            if (hits <= 0) continue
            if (node.path("callFrame").path("functionName").asString("") in IDLE) {
                folder.idle += hits
                continue
            }
            // Example: root 1, main 2 and work 3 with 4 hits give [work, main] counted 4 times;
            // (root) maps to null and is dropped.
            val stack = generateSequence(node.path("id").asLong()) { parents[it] }
                .mapNotNull { id -> frames.getOrPut(id) { byId[id]?.let { frame(it.path("callFrame"), maps) } } }
                .toList()
            folder.add(thread, stack, hits)
        }
        return folder.window()
    }

    private fun frame(call: JsonNode, maps: SourceMaps): Frame? {
        val name = call.path("functionName").asString("")
        if (name == "(root)") return null
        val url = call.path("url").asString("")
        val line = call.path("lineNumber").asInt(-1)
        val column = call.path("columnNumber").asInt(-1)
        val script = scriptPath(url) ?: url.takeIf(SourceMaps::isUrl)
        val original = script?.takeIf { line >= 0 }?.let { maps.original(it, line, column.takeIf { c -> c >= 0 }) }
        // Without a source map, the file is the script path, then the path of a URL script, then
        // the raw URL, in that order.
        val file = original?.file
            ?: script?.let { if (SourceMaps.isUrl(it)) runCatching { SourceMaps.urlPath(URI(it)) }.getOrNull() else it }
            ?: url.ifEmpty { null }
        return Frame(
            function = name.ifEmpty { "(anonymous)" },
            file = file,
            line = original?.line ?: (line + 1).takeIf { line >= 0 },
        )
    }

    /** The file a script URL stands for: a `file://` URL or an absolute path; null for anything else. */
    fun scriptPath(url: String): String? = when {
        url.startsWith("file://") -> runCatching { Path.of(URI(url)).toString() }.getOrNull()
        url.startsWith("/") -> url
        else -> null
    }
}
