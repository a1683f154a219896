/*
 * Wraps a response comparator so that ties are broken by frame path in ascending natural order.
 */
package com.altatix.tracer.host

import com.altatix.client.response.ExecutedFunctionResponse

fun ResponseThenByPath(previous: Comparator<ExecutedFunctionResponse>): Comparator<ExecutedFunctionResponse> = object : Comparator<ExecutedFunctionResponse> {
    override fun compare(a: ExecutedFunctionResponse, b: ExecutedFunctionResponse): Int {
        // The path is compared only when the given comparator reports equality.
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.frame.path, b.frame.path)
    }
}
