package com.altatix.tracer.sidecar

import com.altatix.tracer.protocol.ProcessInfo

// Breaks ties of the given comparator by start time, most recently started first.
internal class StartedAtDescendingComparator(
    private val thenByDescending: Comparator<ProcessInfo>,
) : Comparator<ProcessInfo> {
    /**
     * Start time decides only when the wrapped comparator ties; swapping the arguments puts later
     * starts first.
     */
    override fun compare(a: ProcessInfo, b: ProcessInfo): Int =
        thenByDescending.compare(a, b)
            .let { first -> if (first != 0) first else compareValues(b.startedAt, a.startedAt) }
}
