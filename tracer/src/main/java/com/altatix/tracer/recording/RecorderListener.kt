package com.altatix.tracer.recording

import tools.jackson.databind.JsonNode

/**
 * Receives every producer's frames and endings once registered through RecorderLink.listen.
 */
interface RecorderListener {
    /** A recorder frame body from [connection]; [dropped] counts frames lost upstream. */
    fun line(connection: String, dropped: Int, line: JsonNode)

    /** The connection ended for [reason]. */
    fun gone(connection: String, reason: String)

    /** The collector link ended for [reason]. */
    fun stopped(reason: String)
}
