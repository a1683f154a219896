package com.altatix.tracer.sidecar

import java.net.Socket

/** Serves one accepted [socket] on this collector. */
internal suspend fun Collector.serveSocket(socket: Socket) = serve(socket)
