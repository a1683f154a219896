package com.altatix.tracer.adapter.node

import com.altatix.client.Json
import com.altatix.process.ProcessSpec
import com.altatix.process.call
import com.altatix.tracer.adapter.AttachRefused
import com.altatix.tracer.adapter.ListeningPorts
import com.altatix.tracer.adapter.ProcessCandidate
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.seconds
import tools.jackson.databind.JsonNode

/** Finds or opens the Node inspector endpoint of a running Node process. */
object Inspectors {
  private val http: HttpClient = HttpClient.newBuilder()
    .version(HttpClient.Version.HTTP_1_1)
    .connectTimeout(Duration.ofSeconds(2))
    .build()

  /**
   * Group 1 is an optional host and group 2 the port; the trailing whitespace-or-end check rejects
   * flags that only begin with "--inspect".
   */
  private val INSPECT_FLAG =
    Regex("--inspect(?:-brk|-wait)?(?:=(?:([^\\s:]+):)?(\\d+))?(?:\\s|\$)")
  private val INSPECT_PORT = Regex("--inspect-port=(?:[^\\s:]+:)?(\\d+)")

  // Ports probed for an inspector that was already open before the signal.
  private val INSPECTOR_RANGE = 9229..9339

  // Endpoints found so far, keyed by pid and start time.
  private val known = ConcurrentHashMap<String, InspectorEndpoint>()

  fun open(process: ProcessCandidate, lsof: Path, kill: Path): InspectorEndpoint {
    // The start time keeps an entry from matching a later process that reuses the same pid.
    val key = "${process.pid}@${process.startedAt}"
    // A cached endpoint is reused only while it still answers.
    known[key]?.let { cached -> target(cached.host, cached.port)?.let { return it } }
    // Snapshot listeners before signalling; a port already open here is never taken as the one the
    // signal opened.
    val before = listening(process.pid, lsof)
    val declared = portFromArgs(process.args)
    if (declared != null) {
      // The port given in the args, if the process already listens on it.
      before.firstOrNull { it.second == declared }?.let { target(it.first, it.second) }?.let {
        known[key] = it
        return it
      }
    }
    // Otherwise signal the process and wait for a new listener to answer.
    val openedNow = signalled(process.pid, before, lsof, kill)?.also { known[key] = it }
    if (openedNow != null) return openedNow
    // No new listener: fall back to one already open in the inspector port range.
    val adopted = before.filter { it.second in INSPECTOR_RANGE }
      .firstNotNullOfOrNull { target(it.first, it.second) }
      ?.also { known[key] = it }
    if (adopted != null) return adopted
    throw AttachRefused(refusal(process, lsof))
  }

  private fun refusal(process: ProcessCandidate, lsof: Path): String {
    // The port Node would have tried: an explicit non-zero one from the args, else 9229.
    val intended = portFromArgs(process.args)?.takeUnless { it == 0 } ?: 9229
    val holder = runCatching {
      val out = PROCESSES.call(
        ProcessSpec(listOf(lsof.toString(), "-nP", "-iTCP:$intended", "-sTCP:LISTEN", "-Fpc"), captureOutput = true),
        timeout = 5.seconds,
      ).output
      val pid = out.lines().firstOrNull { it.startsWith("p") }?.substring(1)?.toLongOrNull()
      val name = out.lines().firstOrNull { it.startsWith("c") }?.substring(1)
      // A holder is named only when lsof finds a different pid; otherwise the generic message is
      // used.
      pid?.takeIf { it != process.pid }?.let { "$name (pid $it)" }
    }.getOrNull()
    return if (holder != null) {
      "Node opens its inspector on port $intended, and $holder already has it (its inspector " +
        "was opened earlier, and stays open until it restarts). Restart that app, or start " +
        "this one with --inspect-port=0 so it picks a free port."
    } else {
      "Node did not open its inspector. It may run with --disable-sigusr1, or port " +
        "$intended may be taken; Node prints why on the app's own stderr."
    }
  }

  // Sends SIGUSR1, then polls for up to waitMs for a new listener that answers as an inspector.
  private fun signalled(
    pid: Long,
    before: List<Pair<String, Int>>,
    lsof: Path,
    kill: Path,
    waitMs: Long = 5_000,
  ): InspectorEndpoint? = runCatching {
    // If the signal cannot be sent, this returns null and open falls back to the port range.
    PROCESSES.call(
      ProcessSpec(listOf(kill.toString(), "-USR1", pid.toString()), captureOutput = true),
      timeout = 5.seconds,
    )
  }.onFailure { return null }
    .let { System.currentTimeMillis() + waitMs }
    .let { deadline ->
      while (System.currentTimeMillis() < deadline) {
        // Only ports absent from the pre-signal snapshot count, so an older listener cannot pass
        // as the new inspector.
        val opened = listening(pid, lsof).filter { it !in before }
        opened.firstNotNullOfOrNull { target(it.first, it.second) }?.let { return it }
        // With the default 5000 ms this polls about 50 times.
        Thread.sleep(100)
      }
      return null
    }

  fun portFromArgs(args: String): Int? {
    // --inspect-port wins over a port inside --inspect, e.g. "--inspect=9300 --inspect-port=9400"
    // gives 9400.
    INSPECT_PORT.find(args)?.let { return it.groupValues[1].toInt() }
    val flag = INSPECT_FLAG.find(args) ?: return null
    return flag.groupValues[2].toIntOrNull() ?: 9229
  }

  fun listening(pid: Long, lsof: Path): List<Pair<String, Int>> =
    ListeningPorts.of(pid, lsof)

  // A listener belongs to the inspector only when its discovery endpoint answers.
  private fun target(host: String, port: Int): InspectorEndpoint? = runCatching {
    val request = HttpRequest.newBuilder(URI("http://$host:$port/json/list"))
      .timeout(Duration.ofSeconds(2))
      .GET()
      .build()
    val body = http.send(request, HttpResponse.BodyHandlers.ofString()).body()
    val targets: JsonNode = Json.mapper.readTree(body)
    // Prefer the "node" target, else the first; no webSocketDebuggerUrl, bad JSON or a timeout
    // yields null.
    val node = targets.firstOrNull { it.get("type")?.asString() == "node" } ?: targets.firstOrNull()
    val socket = node?.get("webSocketDebuggerUrl")?.asString() ?: return null
    InspectorEndpoint(host, port, URI(socket))
  }.getOrNull()
}
