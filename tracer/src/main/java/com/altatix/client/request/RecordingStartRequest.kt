package com.altatix.client.request

/** What to record: a connected recorder, a web address, or a running JVM by pid with the packages to include. */
data class RecordingStartRequest(
    val connection: String? = null,
    val url: String? = null,
    val pid: Long? = null,
    val startedAt: Long? = null,
    val include: List<String> = emptyList(),
)
