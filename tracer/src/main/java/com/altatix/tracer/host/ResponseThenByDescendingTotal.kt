/*
 * Wraps a comparator over tally triples so that ties are broken by total time, largest first.
 */
package com.altatix.tracer.host

fun <A, C> ResponseThenByDescendingTotal(previous: Comparator<Triple<A, TraceSession.Tally, C>>): Comparator<Triple<A, TraceSession.Tally, C>> = object : Comparator<Triple<A, TraceSession.Tally, C>> {
    override fun compare(a: Triple<A, TraceSession.Tally, C>, b: Triple<A, TraceSession.Tally, C>): Int {
        val previousCompare = previous.compare(a, b)
        // b is compared before a to reverse the order: with totals 5 and 9, the triple with 9
        // sorts first.
        return if (previousCompare != 0) previousCompare else compareValues(b.second.total, a.second.total)
    }
}
