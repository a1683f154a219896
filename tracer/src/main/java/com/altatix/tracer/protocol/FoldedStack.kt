package com.altatix.tracer.protocol

/** One folded stack of a [thread]: its [frames] and the number of times it was seen ([count]). */
data class FoldedStack(val thread: String, val frames: List<Frame>, val count: Int)
