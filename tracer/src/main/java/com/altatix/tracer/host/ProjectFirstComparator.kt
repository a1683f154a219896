/*
 * Sorts in-project processes first: negating inProject turns true into false, which orders before
 * true.
 */
package com.altatix.tracer.host

import com.altatix.client.response.TracedProcessResponse

private class ProjectFirstComparator : Comparator<TracedProcessResponse> {
    override fun compare(a: TracedProcessResponse, b: TracedProcessResponse): Int = compareValues(!a.inProject, !b.inProject)
}
