package com.altatix.tracer.adapter

/** An attach, launch or start that is refused, with what the user is told. */
class AttachRefused(override val message: String) : RuntimeException(message)
