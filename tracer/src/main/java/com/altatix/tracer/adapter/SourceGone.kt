package com.altatix.tracer.adapter

/** The traced program can no longer be sampled, with what the user is told. */
class SourceGone(override val message: String) : RuntimeException(message)
