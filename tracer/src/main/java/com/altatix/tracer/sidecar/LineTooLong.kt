package com.altatix.tracer.sidecar

import java.io.IOException

/** Thrown when a line runs past [max] bytes without ending. */
class LineTooLong(max: Int) : IOException("A line over $max bytes")
