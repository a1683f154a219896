package com.altatix.tracer.adapter

/** What an adapter can do. */
enum class Capability {
    /**
     * Declaration order fixes the ordinals, so reordering changes ordinal and compareTo results.
     */
    SAMPLE_STACKS,
    SOURCE_LINES,
    EXECUTION_COUNTS,
    LINE_EVENTS,
    VALUES,
    ATTACH_RUNNING,
    LAUNCH,
    START,
}
