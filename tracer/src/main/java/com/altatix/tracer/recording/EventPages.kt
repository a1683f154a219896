/*
 * Encodes one event log page as an EventPage whose JSON holds the next and end cursors, an
 * optional missing range and each chunk as a [cursor, json] pair.
 */
package com.altatix.tracer.recording

import com.altatix.eventlog.LogPage
import java.io.ByteArrayOutputStream

internal object EventPages {
    fun encode(page: LogPage<EventChunk>): EventPage {
        val size = page.entries.sumOf { it.bytes }
        // Presized to the chunk bytes plus room for the wrapping JSON text.
        val out = ByteArrayOutputStream(size + 160)
        out.write("{\"type\":\"events\",\"next\":${page.next},\"end\":${page.end}".toByteArray())
        page.missing?.let {
            out.write(
                (",\"missing\":{\"from\":${it.from},\"to\":${it.to},\"reason\":\"${if (it.cleared) "cleared" else "evicted"}\"}").toByteArray(),
            )
        }
        out.write(",\"chunks\":[".toByteArray())
        var events = 0
        page.entries.forEachIndexed { index, entry ->
            if (index > 0) out.write(','.code)
            out.write("[${entry.cursor},".toByteArray())
            out.write(entry.value.json)
            out.write(']'.code)
            events += entry.count
        }
        out.write("]}".toByteArray())
        // A missing range counts as one event, so a page carrying only a gap is not empty.
        return EventPage(out.toByteArray(), page.next, page.end, events + if (page.missing != null) 1 else 0)
    }
}
