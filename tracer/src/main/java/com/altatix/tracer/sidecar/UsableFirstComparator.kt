/*
 * Sorts on usability only, so two processes of equal usability compare as zero.
 */
package com.altatix.tracer.sidecar

import com.altatix.tracer.protocol.ProcessInfo

// Orders usable processes before unusable ones.
internal class UsableFirstComparator : Comparator<ProcessInfo> {
    /**
     * Usable maps to 0 and unusable to 1.
     */
    override fun compare(a: ProcessInfo, b: ProcessInfo): Int =
        compareValues(if (a.usable) 0 else 1, if (b.usable) 0 else 1)
}
