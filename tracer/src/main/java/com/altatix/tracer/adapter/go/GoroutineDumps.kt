package com.altatix.tracer.adapter.go

import com.altatix.tracer.protocol.Frame

/** A goroutine dump → the goroutines as thread + stack, in the order the dump lists the frames. */
object GoroutineDumps {
    data class Goroutine(val id: Long, val state: String, val thread: String, val frames: List<Frame>) {
        /** On-CPU or on its way there — parked goroutines say nothing about where time goes. */
        val working get() = state == "running" || state == "runnable" || state == "syscall"
    }

    /**
     * The state stops at the first comma or bracket, so "[chan receive, 2 minutes]" gives "chan
     * receive". Headers carrying gp= and m= fields also match.
     */
    private val HEADER = Regex("""^goroutine (\d+) (?:gp=\S+ m=\S+ (?:mp\.id=\S+ )?)?\[([^\],]+)""")

    // The indented file:line under a frame, with an optional " +0x..." offset.
    private val LOCATION = Regex("""^\s+(.+):(\d+)(?: \+0x[0-9a-f]+)?\s*$""")

    fun parse(dump: String): List<Goroutine> =
        dump.split(Regex("\n\\s*\n")).mapNotNull { block ->
            val lines = block.lines().filter { it.isNotBlank() }
            // Blocks that do not start with a goroutine header yield nothing.
            val header = HEADER.find(lines.firstOrNull() ?: return@mapNotNull null) ?: return@mapNotNull null
            val frames = mutableListOf<Frame>()
            var spawnedBy: String? = null
            var i = 1
            while (i < lines.size) {
                val line = lines[i]
                // The next line is read ahead as this frame's location. When it matches, the step
                // at the bottom of the loop skips over it.
                val location = lines.getOrNull(i + 1)?.let(LOCATION::find)
                if (line.startsWith("created by ")) {
                    // "created by main.serve in goroutine 7" gives "main.serve".
                    spawnedBy = line.removePrefix("created by ").substringBefore(" in goroutine").trim()
                } else if (line.startsWith("\t") || line.startsWith(" ") || line.startsWith("...")) {
                    i++
                    continue // the file:line under a frame we already took, or a truncation marker
                } else {
                    val (owner, method) =
                        GoAdapter.splitName(withoutArguments(line))
                            ?: ("" to withoutArguments(line))
                    // When splitName returns nothing, the owner is null and the whole name becomes
                    // the method.
                    frames += Frame(method, owner.ifEmpty { null }, location?.groupValues?.get(1), location?.groupValues?.get(2)?.toInt(), true)
                }
                i += if (location != null) 2 else 1
            }
            // Goroutines inside the pprof packages are the dump being taken, not the app.
            if (frames.any { it.owner == "runtime/pprof" || it.owner == "net/http/pprof" }) return@mapNotNull null
            val thread = spawnedBy ?: "main" // a spawned goroutine is grouped under its creator, the rest under main
            Goroutine(
                id = header.groupValues[1].toLong(),
                state = header.groupValues[2].trim(),
                thread = thread,
                frames = frames,
            )
        }

    /** Drop the trailing argument list, matching parentheses from the end so nested ones are skipped. */
    internal fun withoutArguments(line: String): String {
        val trimmed = line.trim()
        if (!trimmed.endsWith(")")) return trimmed
        var depth = 0
        // Scanning from the end keeps receiver parentheses, so "main.(*T).run(0x1, {0x2})" gives
        // "main.(*T).run".
        for (i in trimmed.indices.reversed()) {
            when (trimmed[i]) {
                ')' -> depth++
                '(' -> {
                    depth--
                    if (depth == 0) return trimmed.substring(0, i)
                }
            }
        }
        return trimmed // unbalanced — keep the line as it is
    }
}
