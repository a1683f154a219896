/*
 * Pairs an optional resolved path with a match label; NONE has none.
 */
package com.altatix.tracer.host

data class Resolved(val path: String?, val match: String) {
    companion object {
        val NONE = Resolved(null, "none")
    }
}
