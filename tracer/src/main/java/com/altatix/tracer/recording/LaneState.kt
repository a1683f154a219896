package com.altatix.tracer.recording

/** A lane's identity plus the next sequence it expects and its counters. */
public class LaneState(
    public val connection: String,
    public val producer: String,
    public val generation: Int,
    public val lane: Long,
) {
    public var name: String? = null
    /**
     * Starts at 0, so a lane whose first segment has seq 5 opens with a gap of 5.
     */
    public var next: Long = 0L
    public var events: Long = 0L
    /**
     * Sum of gap sizes.
     */
    public var lost: Long = 0L
}
