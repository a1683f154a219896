/*
 * Keeps appended values in a deque under the log's monitor, giving each the next cursor and
 * evicting from the front while the byte total is over the limit. read copies a page from a cursor
 * and reports a LogGap when the reader is behind start. follow loops over read and suspends on the
 * changes counter between pages. append, clear and close bump that counter after leaving the lock,
 * which is what wakes followers.
 */
package com.altatix.eventlog

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update

data class LogLimits(val maxBytes: Long)

/** One kept value at its [cursor], with the events and bytes it was appended with. */
class LogEntry<T>(val cursor: Long, val value: T, val count: Int, val bytes: Int)

/** The range [from, to) a reader asked for that is no longer kept, by eviction or by [EventLog.clear]. */
data class LogGap(val from: Long, val to: Long, val cleared: Boolean)

class LogPage<T>(val entries: List<LogEntry<T>>, val next: Long, val end: Long, val missing: LogGap?)

data class LogStats(val bytes: Long, val start: Long, val end: Long, val evicted: Long)

/**
 * An append-only log in memory, addressed by cursor: the oldest entries are evicted once the log
 * holds more than [LogLimits.maxBytes]; a reader behind the start is told what it missed.
 */
class EventLog<T>(private val limits: LogLimits) {
    private val entries = ArrayDeque<LogEntry<T>>()
    private var start = 0L
    private var end = 0L
    private var bytes = 0L
    private var evicted = 0L
    private var clearedTo = 0L
    private var closed = false

    /** Bumped on every change, so followers wake. */
    private val changes = MutableStateFlow(0L)

    fun append(value: T, count: Int, bytes: Long) {
        synchronized(this) {
            if (closed) return
            // Cursors are dense: the n-th append gets cursor n-1, and end is always one past the
            // newest cursor.
            entries.addLast(LogEntry(end++, value, count, bytes.toInt()))
            this.bytes += bytes
            // The newest entry always stays, even when it alone is over the limit.
            while (this.bytes > limits.maxBytes && entries.size > 1) {
                val oldest = entries.removeFirst()
                this.bytes -= oldest.bytes
                evicted += 1
                // With maxBytes 100, entries of 60 then 50 total 110, so the 60 is evicted and
                // start moves to 1.
                start = oldest.cursor + 1
            }
        }
        changes.update { it + 1 }
    }

    /** Entries from [from] on, at least one and no more than [maxBytes] beyond it. */
    @Synchronized
    fun read(from: Long, maxBytes: Int): LogPage<T> {
        // Example: start 5, end 8 and from 2 give a gap from 2 to 5 and a page from cursor 5. A
        // from past end is pulled back to end and yields an empty page.
        val at = from.coerceIn(0, end)
        val missing = if (at < start) LogGap(at, start, at < clearedTo) else null
        val page = ArrayList<LogEntry<T>>()
        var size = 0L
        for (entry in entries) {
            if (entry.cursor < at) continue
            // The first entry always goes in, even when it is over maxBytes. With 40-byte entries
            // and maxBytes 100, the page holds two.
            if (page.isNotEmpty() && size + entry.bytes > maxBytes) break
            page += entry
            size += entry.bytes
        }
        // An empty page still moves next up to start, so a reader behind a gap skips it on its
        // next read.
        val next = page.lastOrNull()?.let { it.cursor + 1 } ?: maxOf(at, start)
        return LogPage(page, next, end, missing)
    }

    /** Pages from [from] on as they come; it waits for new entries and ends once the log is closed. */
    fun follow(from: Long, pageBytes: Int): Flow<LogPage<T>> = flow {
        var cursor = from
        while (true) {
            // The counter is read before read(), so a change that lands between the read and the
            // wait still wakes this loop.
            val seen = changes.value
            val page = read(cursor, pageBytes)
            if (page.entries.isNotEmpty() || page.missing != null) {
                emit(page)
                cursor = page.next
                continue
            }
            // Closing ends the flow only once a read comes back empty, so entries appended before
            // close are still emitted.
            if (synchronized(this@EventLog) { closed }) return@flow
            changes.first { it != seen }
        }
    }

    fun clear() {
        synchronized(this) {
            entries.clear()
            bytes = 0
            start = end
            // clearedTo marks the gap as cleared for any reader behind this end; evicted is left
            // as it was.
            clearedTo = end
        }
        changes.update { it + 1 }
    }

    fun close() {
        synchronized(this) { closed = true }
        changes.update { it + 1 }
    }

    @Synchronized
    fun stats(): LogStats = LogStats(bytes, start, end, evicted)
}
