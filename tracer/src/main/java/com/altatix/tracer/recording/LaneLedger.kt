/*
 * LaneLedger keeps a cursor and counters for each lane, keyed by connection, producer, generation
 * and lane number, and turns JSON batches into UTF-8 event payloads. ingest works in two phases.
 * First it checks every segment and refuses the whole batch at the first problem, before any lane
 * is touched. Then it walks the touched lanes in ascending order, writing gap events for holes,
 * skipping replayed events, and appending the rest. State in lanes persists across calls until
 * reset clears it.
 */
package com.altatix.tracer.recording

import com.altatix.client.Json
import tools.jackson.databind.JsonNode
import kotlin.math.min

/**
 * Tracks every lane seen per connection, producer and generation together with the next sequence
 * it expects, and turns ingested batches into one pre-encoded event payload per touched lane.
 * Holes in a lane's sequence are written as `kind: 7` gap events carrying the reason and the size.
 */
public class LaneLedger {

    /**
     * Keyed by "connection|producer|generation|lane". Insertion order is what lanes() exposes. A
     * new LaneState starts with next at 0.
     */
    private val lanes = LinkedHashMap<String, LaneState>()

    /** The lanes owned, in the order they were first seen. */
    public fun lanes(): Collection<LaneState> = lanes.values

    /** Forgets every lane. */
    public fun reset() {
        lanes.clear()
    }

    /**
     * Validates one batch and, only when all of it is valid, advances the lane cursors and builds a
     * payload per touched lane. Replayed events below a lane's cursor are counted as duplicates and
     * dropped; events of new lanes past [MAX_LANES] are not tracked and only counted.
     */
    public fun ingest(connection: String, batch: JsonNode, now: Long, collectorLoss: Boolean): Ingested {
        val producer = batch.path("producer").asString("").take(80)
        val generation = batch.path("generation").asInt(0)
        if (producer.isEmpty()) return Ingested(refused = "no producer")

        // Only segments with at least one event are grouped. Empty ones are still validated but
        // never reach a lane.
        val segments = HashMap<Long, MutableList<JsonNode>>()
        var total = 0
        for (seg in batch.path("segments")) {
            val events = seg.path("events")
            if (!seg.path("lane").isIntegralNumber) return Ingested(refused = "a segment without a lane or sequence")
            // A segment's seq must be an integral number of zero or more, or the batch is refused.
            if (!seg.path("seq").isIntegralNumber || seg.path("seq").asLong(-1) < 0) return Ingested(refused = "a segment without a lane or sequence")
            if (!events.isArray || events.size() % ProbeEvent.STRIDE != 0) return Ingested(refused = "events are not six numbers each")
            total += events.size() / ProbeEvent.STRIDE
            // The total runs across all segments, so the batch is refused as soon as the sum
            // passes MAX_EVENTS.
            if (total > MAX_EVENTS) return Ingested(refused = "more events than a batch may hold")
            malformed(events, seg.path("values"))?.let { return Ingested(refused = it) }
            if (events.size() > 0) segments.getOrPut(seg.path("lane").asLong()) { ArrayList() }.add(seg)
        }

        // Loss reports with a missing, zero or negative count are dropped here and never label a
        // gap.
        val lost = batch.path("lost").filter { it.path("count").asLong(0) > 0 }
        val horizons = HashMap<Long, Long>()
        for (h in batch.path("next")) {
            // A later entry for the same lane overwrites an earlier one. A missing seq reads as 0,
            // which can never pass a cursor and so never opens a gap.
            if (h.path("lane").isIntegralNumber) horizons[h.path("lane").asLong()] = h.path("seq").asLong(0)
        }
        val names = HashMap<Long, String>()
        for (l in batch.path("lanes")) {
            if (l.path("lane").isIntegralNumber) names[l.path("lane").asLong()] = l.path("name").asString("").take(120)
        }

        val counts = LongArray(5)

        val chunks = ArrayList<EventChunk>()
        var eventsRecorded = 0L
        var eventsReplayed = 0L

        // Losses not tied to a lane are only counted.
        lost.filter { !it.path("lane").isIntegralNumber || it.path("lane").asLong() < 0 }
            .forEach { counts[GapReason.of(it.path("reason").asString(""))] += it.path("count").asLong() }

        // A lane counts as touched if it has events, a horizon or a loss tied to it. Lanes named
        // only in "lanes" are not touched, so their names are not applied. Sorting makes the
        // chunks come out in ascending lane order.
        val touched = (segments.keys + horizons.keys +
            lost.mapNotNull { l -> if (l.path("lane").isIntegralNumber && l.path("lane").asLong() >= 0) l.path("lane").asLong() else null })
            .toSortedSet()
        for (key in touched) {
            // Past the lane cap, the events of a lane not yet owned are only counted.
            if (lanes.size >= MAX_LANES && !lanes.containsKey("$connection|$producer|$generation|$key")) {
                counts[GapReason.LANES] += segments[key].orEmpty().sumOf { it.path("events").size() / ProbeEvent.STRIDE }
                continue
            }
            val lane = lanes.getOrPut("$connection|$producer|$generation|$key") { LaneState(connection, producer, generation, key) }
            names[key]?.takeIf { it.isNotEmpty() }?.let { lane.name = it }

            // first becomes the payload's "seq": the sequence of the first gap or event written
            // for this lane, with -1 meaning nothing written yet.
            var first = -1L
            // Gap events take the time of the last event written before them. A gap that comes
            // first in a batch is stamped 0.
            var last = 0.0
            val bytes = StringBuilder(256)
            var count = 0
            val values = StringBuilder()
            var storedCount = 0
            // Sorting by seq lets gaps and replays be measured against a rising cursor. Of two
            // segments with the same seq, the second is treated as replayed.
            val window = segments[key].orEmpty().sortedBy { it.path("seq").asLong() }

            // Writes one gap event covering lane.next up to until, then moves the cursor to until.
            // A loss report labels the gap when its range overlaps. For example, with next 10 and
            // until 15, a loss at seq 12 with count 2 overlaps (12 < 15 and 14 > 10), so its
            // reason is used for all 5 missing events.
            fun gap(lane: LaneState, reportedLane: Long?, until: Long) {
                val labeled = lost.firstOrNull { reportedLane != null && it.path("lane").asLong(-1) == reportedLane &&
                    it.path("seq").asLong(0) < until && it.path("seq").asLong(0) + it.path("count").asLong(0) > lane.next }
                // Without a reported range, the reason depends on whether the collector lost data.
                val reason = when {
                    labeled != null -> GapReason.of(labeled.path("reason").asString(""))
                    collectorLoss -> GapReason.COLLECTOR
                    else -> GapReason.UNREPORTED
                }
                val size = until - lane.next
                if (first < 0) first = lane.next
                if (bytes.isNotEmpty()) bytes.append(',')
                // A gap event has six fields like recorder events: kind, reason, size, 0, 0 and
                // time.
                bytes.append(ProbeEvent.GAP).append(',').append(reason).append(',').append(size).append(",0,0,").append(time(last))
                count += 1
                counts[reason] += size
                lane.lost += size
                lane.next = until
            }

            for (seg in window) {
                val sequence = seg.path("seq").asLong()
                val events = seg.path("events")
                val strings = seg.path("values")
                val cut = events.size() / ProbeEvent.STRIDE
                // With next 10, a segment at seq 7 holding 5 events gets skip min(5, 3) = 3, so
                // events at 10 and 11 are written. A segment at seq 12 first gets a gap of 2, then
                // all its events are written.
                val skip = when {
                    sequence > lane.next -> { gap(lane, key, sequence); 0 }
                    sequence < lane.next -> min(cut.toLong(), lane.next - sequence).toInt().also { replayed -> eventsReplayed += replayed }
                    else -> 0
                }
                // When the whole segment is replayed, the cursor stays where it is.
                if (skip == cut) continue
                if (first < 0) first = sequence + skip
                for (i in skip until cut) {
                    val at = i * ProbeEvent.STRIDE
                    if (bytes.isNotEmpty()) bytes.append(',')
                    // For a value event, the fifth field becomes the index into this payload's own
                    // "values" array rather than the batch's index.
                    if (events.get(at).asInt() == ProbeEvent.VALUE) {
                        // A value event carries the index of its value in the payload's "values".
                        for (field in 0 until 4) bytes.append(events.get(at + field).asLong()).append(',')
                        bytes.append(storedCount).append(',')
                        if (storedCount > 0) values.append(',')
                        // This index was already checked by malformed, so the pair exists.
                        value(values, strings.get(events.get(at + 4).asInt()))
                        storedCount++
                    }
                    else for (field in 0 until 5) bytes.append(events.get(at + field).asLong()).append(',')
                    bytes.append(time(events.get(at + 5).asDouble()))
                    last = events.get(at + 5).asDouble()
                    count += 1
                }
                lane.events += cut - skip
                eventsRecorded += cut - skip
                // skip < cut here, so sequence + cut is past the old cursor and the cursor only
                // moves forward.
                lane.next = sequence + cut
            }

            // A horizon past the cursor adds a trailing gap up to the sequence the producer says
            // comes next.
            horizons[key]?.takeIf { it > lane.next }?.let { gap(lane, key, it) }

            // A touched lane that wrote nothing yields no chunk, even though its LaneState was
            // still created.
            if (count > 0) {
                val payload = StringBuilder(bytes.length + 160)
                    .append("""{"connection":"""").append(connection)
                    .append("""","producer":""").append(quote(producer))
                    .append(""","generation":""").append(generation)
                    .append(""","lane":""").append(key)
                    .append(""","seq":""").append(first)
                    .append(""","at":""").append(now)
                    .append(""","events":[""").append(bytes)
                    .append("]")
                // The "values" key is left out when no value events were written.
                if (storedCount > 0) payload.append(""","values":[""").append(values).append("]")
                payload.append("}")
                chunks.add(EventChunk(payload.toString().toByteArray(Charsets.UTF_8), count))
            }
        }

        // The four gap counts are passed in this fixed order. "final" reads false when it is
        // absent.
        return Ingested(
            chunks, eventsRecorded, eventsReplayed,
            counts[GapReason.OVERFLOW], counts[GapReason.COLLECTOR], counts[GapReason.UNREPORTED], counts[GapReason.LANES],
            batch.path("final").asBoolean(false),
        )
    }

    /**
     * Returns the text of the first problem found, or null. The time field may be negative but
     * must be finite.
     */
    private fun malformed(events: JsonNode, strings: JsonNode): String? {
        for (i in 0 until events.size() step ProbeEvent.STRIDE) {
            for (field in 0 until ProbeEvent.STRIDE) if (!events.get(i + field).isNumber) return "an event that is not numbers"
            if (!ProbeEvent.fromRecorder(events.get(i).asInt(-1))) return "an event of a kind recorders do not send"
            for (field in 1 until 5) if (events.get(i + field).asLong(-1) < 0) return "an event with a negative number"
            val at = events.get(i + ProbeEvent.STRIDE - 1).asDouble()
            if (at.isNaN() || at.isInfinite()) return "an event without a time"
            if (events.get(i).asInt() == ProbeEvent.VALUE) {
                val pair = strings.path(events.get(i + 4).asInt(-1))
                // An index of -1 or one out of range yields a missing node, which is not an array,
                // so the event is refused.
                if (!pair.isArray || pair.size() !in 2..3 || !pair.get(0).isString || !pair.get(1).isString) return "a value event without its value"
            }
        }
        return null
    }

    /**
     * Writes [name, text] or [name, text, length]. With a 2500-character text and no third
     * element, the output holds the first 2000 characters plus "…" and then 2500. An overlong name
     * is cut to 200 characters plus "…" with no length written.
     */
    private fun value(out: StringBuilder, pair: JsonNode) {
        val name = pair.get(0).asString()
        val text = pair.get(1).asString()
        val truncated = pair.path(2).let { if (it.isIntegralNumber) it.asLong() else null }
        out.append('[')
            .append(quote(if (name.length > NAME_GUARD) name.take(NAME_GUARD) + "…" else name)).append(',')
        if (text.length > TEXT_GUARD) out.append(quote(text.take(TEXT_GUARD) + "…")).append(',').append(truncated ?: text.length.toLong())
        else {
            out.append(quote(text))
            truncated?.let { out.append(',').append(it) }
        }
        out.append(']')
    }

    /** A time rounded to three decimals, trailing zeros dropped. */
    private fun time(value: Double): String {
        // For example, 1.2504 becomes "1.25", 3.0 becomes "3" and -0.5 becomes "-0.5".
        val rounded = Math.round(value * 1000.0)
        // Division and remainder truncate toward zero. So -1.25 gives -1250, whole -1, millis -250
        // and "-1.25". For -0.5, whole is 0, so the sign has to be added separately.
        val whole = rounded / 1000
        val millis = rounded % 1000
        return if (millis == 0L) whole.toString()
        else (if (rounded < 0 && whole == 0L) "-" else "") + whole + "." + (if (millis < 0) -millis else millis).toString().padStart(3, '0').trimEnd('0')
    }

    private fun quote(value: String): String = Json.write(value)

    public companion object {
        // MAX_EVENTS caps events per batch and MAX_LANES caps lanes per ledger. The two guards are
        // character limits on value texts and names.
        public const val MAX_EVENTS: Int = 8_192
        public const val MAX_LANES: Int = 256
        public const val TEXT_GUARD: Int = 2_000
        public const val NAME_GUARD: Int = 200
    }
}
