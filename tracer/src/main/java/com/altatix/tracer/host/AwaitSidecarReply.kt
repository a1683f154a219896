/*
 * Suspends until the sidecar's reply deferred completes, then returns that message.
 */
package com.altatix.tracer.host

import com.altatix.tracer.protocol.Message
import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitSidecarReply(reply: CompletableDeferred<Message>): Message = reply.await()
