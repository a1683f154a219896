package com.altatix.tracer.sidecar

import kotlinx.coroutines.Deferred

/** Awaits the last-words string. */
internal suspend fun awaitLastWords(lastWords: Deferred<String?>): String? =
  lastWords.await()
