package com.altatix.jackson

import tools.jackson.databind.JsonNode

/** The elements of an array node, each transformed; empty for any other node. */
fun <R> JsonNode.mapElements(transform: (JsonNode) -> R): List<R> =
    if (isArray) iterator().asSequence().map(transform).toList() else emptyList()
