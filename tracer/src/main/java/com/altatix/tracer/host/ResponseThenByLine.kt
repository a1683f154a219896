package com.altatix.tracer.host

import com.altatix.client.response.ExecutedFunctionResponse

fun ResponseThenByLine(previous: Comparator<ExecutedFunctionResponse>): Comparator<ExecutedFunctionResponse> = object : Comparator<ExecutedFunctionResponse> {
    override fun compare(a: ExecutedFunctionResponse, b: ExecutedFunctionResponse): Int {
        // The given comparator runs first, and the line number is consulted only when it returns
        // 0.
        val previousCompare = previous.compare(a, b)
        // Frames without a line number sort as line 0.
        return if (previousCompare != 0) previousCompare else compareValues(a.frame.line ?: 0, b.frame.line ?: 0)
    }
}
