package com.altatix.tracer.sidecar

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * Scans the sidecar's stdout and completes [ready] with `true` on the first line that starts
 * with `READY`. Once the stream ends or a read fails, [ready] is completed with `false`.
 * [CompletableDeferred.complete] has no effect on an already completed deferred, so only the
 * first completion counts.
 */
internal fun readyScanner(
  scope: CoroutineScope,
  process: Process,
  ready: CompletableDeferred<Boolean>,
) {
  try {
    process.inputReader().useLines { lines ->
      lines.forEach { line ->
        if (line.startsWith("READY")) ready.complete(true)
      }
    }
  } catch (_: Throwable) {
    // fall through — completes ready with false below
  }
  // This runs even after a READY line, but complete is then a no-op, so false only lands when the
  // stream ended or failed without READY.
  ready.complete(false)
}
