/*
 * Gathers sampled stack batches from a traced process into per-function tallies, per-path counts
 * and a record of what ran, and answers snapshot requests with a ranked summary. Every public call
 * only queues an Op on an unlimited channel, and one coroutine started in init drains the queue in
 * order, so all mutable state is changed from that coroutine alone. Frames are matched to project
 * source through SourceResolver, and the results are cached. When the resolver's generation
 * changes, the cache and every project-dependent count are rebuilt from the most recent batches. A
 * snapshot waits on a deferred that the worker completes, so it reflects every op queued before
 * it.
 */
package com.altatix.tracer.host

import com.altatix.client.response.ExecutedFunctionResponse
import com.altatix.client.response.HotFunctionResponse
import com.altatix.client.response.TraceFrameResponse
import com.altatix.client.response.TraceLaunchResponse
import com.altatix.client.response.TraceSessionResponse
import com.altatix.client.response.TracedProcessResponse
import com.altatix.tracer.TracerException
import com.altatix.tracer.protocol.FoldedStack
import com.altatix.tracer.protocol.Frame
import com.altatix.tracer.protocol.SampleBatch
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * A non-null launch makes the session start in "waiting" instead of "running". maxFunctions caps
 * both tallies and ran, and maxPaths caps paths.
 */
class TraceSession(
  val id: String,
  process: TracedProcessResponse,
  private val adapter: String,
  private val note: String,
  private val intervalMs: Int,
  private val capabilities: List<String>,
  val startedAt: Long,
  private val resolver: SourceResolver,
  owner: CoroutineScope,
  private val launch: TraceLaunchResponse? = null,
  private val exact: Boolean = false,
  private val maxFunctions: Int = 20_000,
  private val maxPaths: Int = 2_000,
) {
  /**
   * Written only by the worker on each join and marked volatile so outside readers see the latest
   * value.
   */
  @Volatile
  var process: TracedProcessResponse = process
    private set

  /**
   * Moves between "waiting" and "running" as processes join and leave. "ended" is final, because
   * joined, left, record and ended all return early once it is set.
   */
  @Volatile
  var state: String = if (launch != null) "waiting" else "running"
    private set
  /**
   * Counts joins minus leaves. It is clamped at zero so that an extra disconnect cannot drive it
   * negative.
   */
  private var connected = 0
  private val ran = linkedMapOf<RanKey, Ran>()
  /**
   * Maps a file to the samples whose stacks had no project frame and whose first application frame
   * came from that file. It holds at most 200 distinct files.
   */
  private val unmatched = hashMapOf<String, Long>()
  private val tallies = hashMapOf<Key, Tally>()
  /**
   * Holds the last RECENT_WINDOWS batches so that projection can be replayed after a remap.
   */
  private val recent = ArrayDeque<SampleBatch>()
  /**
   * The resolver generation against which resolved, paths, inner, outside and unmatched were
   * computed.
   */
  private var mappedFor = resolver.generation()
  private val resolved = hashMapOf<Key, Resolved>()
  /**
   * Keyed by the project frames' keys, ordered outermost first.
   */
  private val paths = hashMapOf<List<Key>, PathTally>()
  private var latest: SampleBatch? = null

  private var reason: String? = null
  private var endedAt: Long? = null
  private var samples = 0L
  private var idle = 0L
  private var dropped = 0L
  private var gaps = 0L
  private var windows = 0L

  private var outside = 0L
  /**
   * Set when a new function is turned away because tallies reached maxFunctions. Only reset clears
   * it.
   */
  private var overflowed = false

  private val ops = Channel<Op>(Channel.UNLIMITED)

  /**
   * Rethrowing CancellationException lets cancelling the owner stop the loop. Any other failure is
   * swallowed so the session keeps running. Only a Snapshot learns of its failure, through a 500
   * error, and the other ops are dropped silently. The loop ends once the channel is closed and
   * drained.
   */
  init {
    owner.launch(CoroutineName("trace-session-$id")) {
      for (op in ops) {
        try {
          handle(op)
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          if (op is Op.Snapshot) {
            op.reply.completeExceptionally(
              TracerException(500, "The session could not be read: ${e.message}")
            )
          }
        }
      }
    }
  }

  /**
   * self counts samples where the function is the innermost frame, and total counts samples where
   * it appears anywhere, at most once per sample. inner counts samples where it is the innermost
   * project frame.
   */
  class Tally(val frame: Frame) {
    var self = 0L
    var total = 0L

    var inner = 0L
    val lines = hashMapOf<Int, Long>()
  }

  private class Ran(val firstRunAt: Long) {
    var calls = 0L
    var detailed = false
    val lines = sortedSetOf<Int>()
  }

  private class PathTally(val frames: List<TraceFrameResponse>) {
    var count = 0L
  }

  fun connected(joined: TracedProcessResponse) {
    ops.trySend(Op.Connected(joined))
  }

  fun disconnected(why: String) {
    ops.trySend(Op.Disconnected(why))
  }

  fun add(batch: SampleBatch) {
    ops.trySend(Op.Add(batch))
  }

  fun reset() {
    ops.trySend(Op.Reset)
  }

  fun end(why: String, at: Long) {
    ops.trySend(Op.End(why, at))
  }

  /**
   * Fails with 404 once close has made trySend fail. Otherwise it suspends until the worker has
   * handled every earlier op and built the response.
   */
  suspend fun snapshot(scope: String, top: Int = 60): TraceSessionResponse {
    val reply = CompletableDeferred<TraceSessionResponse>()
    if (ops.trySend(Op.Snapshot(scope, top, reply)).isFailure) {
      throw TracerException(404, "That trace session is gone.")
    }
    return reply.await()
  }

  fun close() {
    ops.close()
  }

  private fun handle(op: Op) =
    when (op) {
      is Op.Connected -> joined(op.joined)
      is Op.Disconnected -> left(op.why)
      is Op.Add -> record(op.batch)
      Op.Reset -> forget()
      is Op.End -> ended(op.why, op.at)
      is Op.Snapshot -> op.reply.complete(response(op.scope, op.top))
    }

  private fun joined(joined: TracedProcessResponse) {
    if (state == "ended") return
    // Each join adds one connection and clears any leave reason.
    connected += 1
    process = joined
    state = "running"
    reason = null
  }

  private fun left(why: String) {
    if (state == "ended") return
    connected = (connected - 1).coerceAtLeast(0)
    // The session goes back to waiting only when the last connected process leaves.
    if (connected == 0) {
      state = "waiting"
      reason = "$why Run it again with the same command to keep recording."
    }
  }

  private fun record(batch: SampleBatch) {
    if (state == "ended") return
    windows += 1
    samples += batch.samples
    idle += batch.idle
    dropped += batch.dropped
    // gaps counts batches that lost samples, not the number of lost samples.
    if (batch.dropped > 0) gaps += 1
    latest = batch
    // This remap runs before the batch joins recent. The replay therefore covers only earlier
    // batches, and this batch is projected exactly once by the loop below.
    remapIfFolderChanged()
    recent.addLast(batch)
    while (recent.size > RECENT_WINDOWS) recent.removeFirst()
    for (sample in batch.stacks) {
      val count = sample.count.toLong()
      val keys = sample.frames.map(::key)
      // Stops a recursive function from adding to total more than once per sample.
      val seen = hashSetOf<Key>()
      sample.frames.forEachIndexed { index, frame ->
        val key = keys[index]
        val tally =
          tallies[key]
            ?: if (tallies.size < maxFunctions) Tally(frame).also { tallies[key] = it }
            else {
              overflowed = true
              null
            }
        if (tally == null || !seen.add(key)) return@forEachIndexed
        tally.total += count
        // Index 0 is the innermost frame, so only that frame earns self.
        if (index == 0) tally.self += count
        val line = frame.line
        if (line == null) return@forEachIndexed
        // Once 64 distinct lines are tracked, only lines already seen keep counting.
        if (tally.lines.size >= 64 && line !in tally.lines) return@forEachIndexed
        tally.lines.merge(line, count, Long::plus)
      }
      project(sample, keys, count)
    }
    // What ran is recorded apart from the sampled stacks, capped at maxFunctions entries.
    for (touched in batch.executed) {
      val key = RanKey(touched.function, touched.file, touched.line)
      val bucket =
        ran[key]
          ?: if (ran.size < maxFunctions)
            // Estimates the first run from the slot within the window. For example, a window from
            // 1000 to 1400 with slot 2 gives 1000 + 400 * 2 / 4 = 1200.
            Ran(batch.windowStart + (batch.windowEnd - batch.windowStart) * touched.slot / 4)
              .also { ran[key] = it }
          else null
      if (bucket == null) continue
      bucket.calls += touched.calls
      bucket.detailed = bucket.detailed || touched.detailed
      // The size is checked before addAll, so one batch can push the set past 2,000.
      if (bucket.lines.size < 2_000) bucket.lines.addAll(touched.lines)
    }
  }

  /**
   * Leaves state, reason, endedAt, connected and mappedFor untouched, so a reset session keeps its
   * lifecycle and clears only its data.
   */
  private fun forget() {
    tallies.clear()
    paths.clear()
    ran.clear()
    unmatched.clear()
    recent.clear()
    resolved.clear()
    samples = 0
    idle = 0
    dropped = 0
    gaps = 0
    windows = 0
    outside = 0
    overflowed = false
    latest = null
  }

  /**
   * self, total and lines do not depend on resolution, so they are kept. inner, paths, unmatched
   * and outside are rebuilt from recent alone, so after a remap they cover at most the last 120
   * batches while self and total still cover the whole session.
   */
  private fun remapIfFolderChanged() {
    val generation = resolver.generation()
    if (generation == mappedFor) return
    mappedFor = generation
    resolved.clear()

    paths.clear()
    unmatched.clear()
    for (tally in tallies.values) tally.inner = 0
    outside = 0
    for (kept in recent) {
      for (sample in kept.stacks) {
        val keys = sample.frames.map(::key)
        project(sample, keys, sample.count.toLong())
      }
    }
  }

  /**
   * The line is left out so that all lines of one function share a single tally.
   */
  private fun key(frame: Frame) = Key(frame.owner, frame.function, frame.file)

  private fun resolve(key: Key, frame: Frame): Resolved =
    resolved.getOrPut(key) { resolver.resolve(frame) }

  /**
   * The line can be overridden, which snapshots use to show a function's hot line instead of the
   * sampled one.
   */
  private fun response(frame: Frame, at: Resolved, line: Int? = frame.line): TraceFrameResponse =
    TraceFrameResponse(
      function = frame.function,
      owner = frame.owner,
      file = frame.file,
      line = line,
      path = at.path,
      match = at.match,
    )

  private fun project(sample: FoldedStack, keys: List<Key>, count: Long) {
    // These are the indices of frames that resolve to a source path, innermost first.
    val ours = sample.frames.indices.filter { resolve(keys[it], sample.frames[it]).path != null }
    if (ours.isEmpty()) {
      outside += count
      // The first application frame decides which file the outside samples are counted against.
      val code = sample.frames.firstOrNull(::appCode)
      code?.file?.let { file ->
        if (unmatched.size < 200 || file in unmatched) unmatched.merge(file, count, Long::plus)
      }
      return
    }
    // Only the innermost project frame gains inner. If that function was refused by the cap,
    // nothing is added.
    tallies[keys[ours.first()]]?.inner = (tallies[keys[ours.first()]]?.inner ?: 0L) + count

    val outward = ours.reversed()
    val signature = outward.map { keys[it] }
    val path = paths[signature] ?: run {
      // Once maxPaths distinct paths exist, new paths are not counted, though existing paths keep
      // counting.
      if (paths.size >= maxPaths) return
      val frames = outward.map { response(sample.frames[it], resolve(keys[it], sample.frames[it])) }
      PathTally(frames).also { paths[signature] = it }
    }
    path.count += count
  }

  private fun ended(why: String, at: Long) {
    // Only the first end is kept, with its reason and time.
    if (state == "ended") return
    state = "ended"
    reason = why
    endedAt = at
  }

  private fun response(scope: String, top: Int): TraceSessionResponse {
    // Remapping here lets a snapshot reflect resolver changes even when no new batch has arrived.
    remapIfFolderChanged()
    val project = scope != "all"
    // Everything that ran during the session, with the lines it touched, capped at 300 entries.
    val executed =
      ran.entries
        .mapNotNull { (key, bucket) ->
          val frame = Frame(key.function, file = key.file, line = key.line)
          // Resolves under a key with no owner, so it shares cached results with sampled frames
          // that have a null owner.
          val at = resolve(Key(null, key.function, key.file), frame)
          // Only functions that resolve to a source path are listed.
          if (at.path == null) return@mapNotNull null
          ExecutedFunctionResponse(
            frame = response(frame, at),
            calls = bucket.calls,
            lines = bucket.lines.toList(),
            firstRunAt = bucket.firstRunAt,
            detailed = bucket.detailed,
          )
        }
        .sortedWith(
          compareBy<ExecutedFunctionResponse> { it.frame.path == null }
            .thenBy { it.frame.file.orEmpty() }
            .thenBy { it.frame.function }
        )
        .take(300)
    // In the project scope functions are ranked by inner, and in the "all" scope by self, with
    // total breaking ties. A top of zero or less returns none.
    val functions =
      if (top <= 0) emptyList()
      else
        tallies.entries
          .map { (key, tally) -> Triple(key, tally, resolve(key, tally.frame)) }
          // In the project scope only functions that resolve to a source path are kept.
          .filter { (_, _, at) -> !(project && at.path == null) }
          .sortedWith(
            compareByDescending<Triple<Key, Tally, Resolved>> { (_, tally, _) -> if (project) tally.inner else tally.self }
              .thenByDescending { (_, tally, _) -> tally.total }
          )
          .take(top)
          .map { (_, tally, at) ->
            val hot = tally.lines.maxByOrNull { it.value }?.key
            val own = if (project) tally.inner else tally.self
            HotFunctionResponse(
              frame = response(tally.frame, at, hot),
              self = own,
              total = tally.total,
              selfShare = share(own),
              totalShare = share(tally.total),
              hotLine = hot,
            )
          }
    // Taken from the latest batch alone, this is the stack with the highest count. In the project
    // scope only stacks with at least one project frame qualify.
    val busiest = latest?.stacks
      ?.filter { sample -> !project || sample.frames.any { resolve(key(it), it).path != null } }
      ?.maxByOrNull(FoldedStack::count)
    // The frames are reversed to run outermost first, and in the project scope non-project frames
    // are dropped.
    val now =
      busiest
        ?.frames
        ?.reversed()
        ?.map { response(it, resolve(key(it), it)) }
        ?.filter { !project || it.path != null }
        .orEmpty()
    val path = paths.values.maxByOrNull(PathTally::count)
    return TraceSessionResponse(
      id = id,
      process = process,
      adapter = adapter,
      mode = "sampled",
      note = note,
      intervalMs = intervalMs,
      state = state,
      reason = reason,
      startedAt = startedAt,
      endedAt = endedAt,
      lastSeenAt = latest?.windowEnd,
      samples = samples,
      idle = idle,
      dropped = dropped,
      gaps = gaps,
      windows = windows,
      functions = functions,
      currentStack = now,
      currentThread = busiest?.thread,
      currentCount = busiest?.count ?: 0,
      bestPath = path?.frames.orEmpty(),
      bestPathCount = path?.count ?: 0,
      capabilities = capabilities,
      launch = launch,
      connected = connected,
      exact = exact,
      ran = executed,
      unmatched = unmatched.entries.sortedByDescending { it.value }.take(5).map { it.key },
      outside = outside,
      overflowed = overflowed,
    )
  }

  /**
   * Gives a fraction of all samples, for example 30 of 120 samples gives 0.25, and 0.0 before any
   * samples arrive.
   */
  private fun share(count: Long) = if (samples == 0L) 0.0 else count.toDouble() / samples.toDouble()

  private data class Key(val owner: String?, val function: String, val file: String?)

  private data class RanKey(val function: String, val file: String?, val line: Int?)

  private sealed interface Op {
    class Connected(val joined: TracedProcessResponse) : Op

    class Disconnected(val why: String) : Op

    class Add(val batch: SampleBatch) : Op

    data object Reset : Op

    class End(val why: String, val at: Long) : Op

    class Snapshot(
      val scope: String,
      val top: Int,
      val reply: CompletableDeferred<TraceSessionResponse>,
    ) : Op
  }

  private companion object {
    const val RECENT_WINDOWS = 120

    /**
     * Used only to choose which file an outside sample is counted against in unmatched.
     */
    fun appCode(frame: Frame): Boolean {
      val file = frame.file ?: return false
      // Library and runtime locations are not application code.
      if (
        LIBRARY_PATHS.any(file::contains) ||
        file.startsWith("node:") ||
        file.startsWith("<")
      ) return false
      val owner = frame.owner
      if (owner != null && LIBRARY_OWNERS.any(owner::startsWith)) return false
      // A native frame counts unless it has no path and its owner starts with "lib".
      return !frame.native || file.contains('/') || owner?.startsWith("lib") != true
    }

    /**
     * Each of these is matched as a substring anywhere in the file path.
     */
    val LIBRARY_PATHS =
      listOf(
        "node_modules",
        "/.vite/",
        "/usr/",
        "/opt/homebrew/",
        "/Library/",
        "/System/",
        "/rustc/",
        "/go/src/",
        "/.cargo/registry/",
        "site-packages",
        "/lib/python",
      )

    /**
     * Each of these is matched as a prefix of the frame's owner.
     */
    val LIBRARY_OWNERS =
      listOf(
        "java.",
        "javax.",
        "jdk.",
        "sun.",
        "com.sun.",
        "kotlin.",
        "kotlinx.",
        "scala.",
        "io.netty.",
        "org.springframework.",
        "org.apache.",
        "io.ktor.",
        "com.fasterxml.",
        "tools.jackson.",
      )
  }
}
