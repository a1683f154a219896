package com.altatix.tracer.recording

/**
 * One answer to an event read: the stored batches encoded as JSON, the cursors [next] and [end],
 * and the number of events the page carries.
 */
class EventPage(
    val json: ByteArray,
    val next: Long,
    val end: Long,
    val events: Int,
) {
    /**
     * A gap counts as one event, so a page holding only a gap is not empty.
     */
    val isEmpty: Boolean get() = events == 0

    override fun toString(): String = json.toString(Charsets.UTF_8)
}
