package com.altatix.tracer.recording

/** The event kind codes and the number of fields per event. */
public object ProbeEvent {
    /**
     * Fields are kind, four non-negative numbers and a time; for VALUE the fifth field indexes a
     * value.
     */
    public const val STRIDE: Int = 6
    public const val ENTER: Int = 1
    public const val VISIT: Int = 2
    public const val RETURN: Int = 3
    public const val UNWIND: Int = 4
    public const val SUSPEND: Int = 5
    public const val RESUME: Int = 6
    public const val GAP: Int = 7
    public const val CHECKPOINT: Int = 8
    public const val VALUE: Int = 9

    /** `true` for the kinds a recorder may send; gaps are only written by the ledger. */
    public fun fromRecorder(kind: Int): Boolean = kind in ENTER..RESUME || kind == CHECKPOINT || kind == VALUE
}
