/*
 * Turns the call graph of a macOS sample report into a `Window` built by `Folder`. `parse` takes
 * the lines after "Call graph:" up to the first blank line. The length of each line's tree-drawing
 * prefix gives its depth, and a stack of open nodes gives its parent. Each non-root node then
 * passes to `Folder` its root thread's name, its frames from leaf up to just below the root, and
 * its self count.
 */
package com.altatix.tracer.adapter.macos

import com.altatix.tracer.adapter.Folder
import com.altatix.tracer.adapter.Window
import com.altatix.tracer.protocol.Frame

object SampleReport {
    private val LINE = Regex("""^([\s+!:|]*)(\d+)\s+(.+)$""")
    private val FRAME = Regex("""^(.*?)\s{2}\(in ([^)]+)\)(.*)$""")
    private val SOURCE = Regex("""\]\s+(\S+?):(\d+)\s*$""")
    private class Node(val depth: Int, val count: Int, val text: String, val parent: Node?) { var childCount = 0 }

    fun parse(report: String): Window {
        val lines = report.lineSequence()
            .dropWhile { it.trim() != "Call graph:" }
            .drop(1)
            .takeWhile { it.isNotBlank() }
        val folder = Folder()
        val nodes = ArrayList<Node>()
        val open = ArrayDeque<Node>()
        lines.forEach { raw ->
            val match = LINE.find(raw) ?: return@forEach
            val depth = match.groupValues[1].length
            // Pops until the top is shallower. A line at depth 4 after lines at depths 4 and 6
            // pops both, so the new line becomes a sibling.
            while (open.isNotEmpty() && open.last().depth >= depth) open.removeLast()
            val node = Node(depth, match.groupValues[2].toInt(), match.groupValues[3].trim(), open.lastOrNull())
            node.parent?.let { it.childCount += node.count }
            nodes += node
            open.addLast(node)
        }
        nodes.forEach { node ->
            if (node.parent != null) {
                val path = generateSequence(node, Node::parent).toList()
                // Self count is the node's count minus its children's counts: a node with 10
                // samples and children of 6 and 3 adds 1.
                folder.add(threadName(path.last().text), path.dropLast(1).map { frame(it.text) }, node.count - node.childCount)
            }
        }
        return folder.window()
    }

    private fun threadName(text: String): String {
        // Uses the dispatch queue name between "DispatchQueue_…: " and the two-space "  (".
        // Without that name, it uses the line's first word, capped at 80 characters.
        val queue = text.substringAfter("DispatchQueue_", "").substringAfter(": ").substringBefore("  (")
        return (queue.ifBlank { text.substringBefore(" ") }).take(80)
    }

    fun frame(text: String): Frame {
        // Text without "  (in image)" becomes a native frame holding the whole text. Otherwise the
        // frame gets the symbol, the image and an optional "] file:line" source.
        val match = FRAME.find(text) ?: return Frame(text, native = true)
        val source = SOURCE.find(match.groupValues[3])
        return Frame(
            match.groupValues[1].trim(),
            match.groupValues[2],
            source?.groupValues?.get(1),
            source?.groupValues?.get(2)?.toInt(),
            true,
        )
    }
}
