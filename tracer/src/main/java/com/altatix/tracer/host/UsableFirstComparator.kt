/*
 * Adds a tie-breaker to an existing process ordering that puts usable processes first.
 */
package com.altatix.tracer.host

import com.altatix.client.response.TracedProcessResponse

private class UsableFirstComparator(
    private val previousComparator: Comparator<TracedProcessResponse>,
) : Comparator<TracedProcessResponse> {
    override fun compare(a: TracedProcessResponse, b: TracedProcessResponse): Int {
        val previous = previousComparator.compare(a, b)
        // Usability decides only when the previous comparator returns 0; for example, if a is
        // usable and b is not, the result is negative.
        return if (previous != 0) previous else compareValues(!a.usable, !b.usable)
    }
}
