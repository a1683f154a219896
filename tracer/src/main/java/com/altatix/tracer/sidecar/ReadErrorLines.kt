package com.altatix.tracer.sidecar

/**
 * Reads the stderr stream of [process] to the end and returns the last non-blank line,
 * truncated to 400 chars. A read error stops the scan and keeps the line seen so far.
 */
internal fun readErrorLines(process: Process): String? {
  // Stays null if stderr ends without any non-blank line, including an empty stream or a read
  // error before the first line.
  var last: String? = null
  try {
    process.errorReader().useLines { lines ->
      lines.forEach { line ->
        if (line.isNotBlank()) last = line.take(400)
      }
    }
  } catch (_: Throwable) {
    // keep the last line read before the failure
  }
  return last
}
