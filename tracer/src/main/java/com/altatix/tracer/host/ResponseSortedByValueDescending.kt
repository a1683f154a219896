/*
 * Builds a comparator that orders map entries by Long value, largest first.
 */
package com.altatix.tracer.host

fun <K> ResponseSortedByValueDescending(): Comparator<Map.Entry<K, Long>> = compareByDescending { it.value }
