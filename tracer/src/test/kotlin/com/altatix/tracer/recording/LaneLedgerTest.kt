/*
 * Feeds hand-written batches to LaneLedger and reads back the chunks it produces, checking how
 * holes, replays, horizons and malformed input are handled. Every batch comes from producer p,
 * generation 0, on connection c1. The ledger keeps per-lane state between calls, so each step of
 * the first test depends on the one before.
 */
package com.altatix.tracer.recording

import com.altatix.client.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class LaneLedgerTest {
    private val ledger = LaneLedger()

    private fun ingest(body: String, collectorLoss: Boolean = false) =
        ledger.ingest("c1", Json.mapper.readTree("""{"producer":"p","generation":0,$body}"""), 5, collectorLoss)

    private fun events(chunk: EventChunk) = Json.mapper.readTree(chunk.json).path("events").iterator().asSequence().map { it.asDouble() }.toList()

    @Test
    fun `holes become gap events with the reported reason, replays are dropped as duplicates`() {
        // Lane 1 reports seqs 0 to 2 as lost and one event at seq 3. The ledger puts a kind 7 gap
        // row with count 3 ahead of that event, leaving the cursor at 4.
        val first = ingest(""""segments":[{"lane":1,"seq":3,"events":[1,0,0,0,0,1.5]}],"lost":[{"lane":1,"seq":0,"count":3,"reason":"overflow"}]""")
        assertEquals(listOf(7.0, 1.0, 3.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.5), events(first.chunks.single()))
        assertEquals(3, first.overflow)
        assertEquals(1, first.events)

        // Seq 3 arrives again with two events: the first is already held and counts as a
        // duplicate, and the second takes seq 4, moving the cursor to 5.
        val replayed = ingest(""""segments":[{"lane":1,"seq":3,"events":[1,0,0,0,0,1.5,3,0,0,0,0,2]}]""")
        assertEquals(1, replayed.duplicates)
        assertEquals(listOf(3.0, 0.0, 0.0, 0.0, 0.0, 2.0), events(replayed.chunks.single()))

        // A horizon past the cursor closes the tail; unreported unless the collector lost lines.
        val tail = ingest(""""next":[{"lane":1,"seq":9}]""", collectorLoss = true)
        // Horizon 9 against cursor 5 closes seqs 5 to 8 as a gap with count 4, so lost becomes 3
        // plus 4, which is 7.
        assertEquals(listOf(7.0, 2.0, 4.0, 0.0, 0.0, 0.0), events(tail.chunks.single()))
        assertEquals(9, ledger.lanes().single().next)
        assertEquals(7, ledger.lanes().single().lost)
    }

    @Test
    fun `a malformed batch is refused whole and changes nothing`() {
        // Each of these is refused: five numbers instead of six, a producer-sent kind 7, a
        // negative second number, and a missing seq.
        for (segments in listOf(
            """[{"lane":1,"seq":0,"events":[1,0,0,0,0]}]""",
            """[{"lane":1,"seq":0,"events":[7,0,0,0,0,1]}]""",
            """[{"lane":1,"seq":0,"events":[1,-1,0,0,0,1]}]""",
            """[{"lane":1,"events":[1,0,0,0,0,1]}]""",
        )) {
            assertTrue(ingest(""""segments":$segments""").refused != null, segments)
        }
        assertEquals("no producer", ledger.ingest("c1", Json.mapper.readTree("{}"), 0, false).refused)
        // No refused batch left a lane behind.
        assertTrue(ledger.lanes().isEmpty())
    }
}
