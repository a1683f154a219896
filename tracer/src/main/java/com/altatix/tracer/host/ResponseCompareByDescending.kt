package com.altatix.tracer.host

// Project view ranks by inner time, otherwise by self time, largest first.
fun <A, C> ResponseCompareByDescending(project: Boolean): Comparator<Triple<A, TraceSession.Tally, C>> =
    compareByDescending { if (project) it.second.inner else it.second.self }
