package com.altatix.tracer.sidecar

import kotlinx.coroutines.CompletableDeferred

/** Suspends until [ready] is completed and returns its value. */
internal suspend fun awaitOpened(ready: CompletableDeferred<Boolean>): Boolean =
  ready.await()
