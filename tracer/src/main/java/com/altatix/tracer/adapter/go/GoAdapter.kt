/*
 * recognizes looks only at the executable behind the process command, through MachO.isGo. attach
 * tries each listening port of the process and fetches the goroutine dump from it. It passes the
 * first URL that answers like pprof to a GoPprofSampler at the chosen interval. splitName splits a
 * qualified Go function name at the first dot after its last slash.
 */
package com.altatix.tracer.adapter.go

import com.altatix.tracer.adapter.AttachRefused
import com.altatix.tracer.adapter.Capability
import com.altatix.tracer.adapter.ListeningPorts
import com.altatix.tracer.adapter.ProcessCandidate
import com.altatix.tracer.adapter.TraceAdapter
import com.altatix.tracer.adapter.TraceOptions
import com.altatix.tracer.adapter.TraceSource
import com.altatix.tracer.adapter.macos.MachO
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.time.Duration

/** A Go service that serves net/http/pprof: its goroutine dumps, read over HTTP. */
class GoAdapter : TraceAdapter {
    override val id = "go-pprof"
    override val runtime = "go"
    override val capabilities = setOf(Capability.SAMPLE_STACKS, Capability.SOURCE_LINES, Capability.ATTACH_RUNNING)
    override val unavailable: String? = null

    override fun recognizes(process: ProcessCandidate): Boolean = MachO.isGo(Path.of(process.command))

    override fun describe(process: ProcessCandidate): String =
        "Go: goroutine stacks with file and line, from the app's net/http/pprof."

    /**
     * A port counts only if a full dump comes back; refused, non-200 and non-goroutine answers are
     * skipped. When several ports answer, the order ListeningPorts gives decides.
     */
    override fun attach(process: ProcessCandidate, options: TraceOptions): TraceSource {
        // The first listening port that answers as pprof is the one.
        val url = ListeningPorts.of(process.pid)
            .map { (host, port) -> URI("http://$host:$port/debug/pprof/goroutine?debug=2") }
            .firstOrNull { runCatching { GoPprof.dump(it) }.isSuccess }
            ?: throw AttachRefused(
                "This Go app serves no net/http/pprof on its ports. Import net/http/pprof and serve HTTP to follow it.",
            )
        return GoPprofSampler(process.pid, url, options.intervalMs)
    }

    companion object {
        /** "pkg/path.(*T).run" gives "pkg/path" to "(*T).run"; null when the name has no package. */
        fun splitName(name: String): Pair<String, String>? {
            val slash = name.lastIndexOf('/')
            // Example: "pkg/path.(*T).run" has its last slash at 3 and the first dot after it at
            // 8. "main.work" has no slash, so the dot at 4 splits it into "main" and "work".
            val dot = name.indexOf('.', slash + 1)
            // A name with no dot at all, or one starting with a dot, gives null.
            if (dot <= 0) return null
            return name.substring(0, dot) to name.substring(dot + 1)
        }
    }
}

object GoPprof {
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build()

    /** The goroutine dump (debug=2 text) that [url] serves. */
    fun dump(url: URI): String {
        val response = http.send(
            HttpRequest.newBuilder(url).timeout(Duration.ofSeconds(5)).GET().build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        // A 200 that does not start with "goroutine " is rejected, so another HTTP service on the
        // port is not taken for pprof.
        if (response.statusCode() != 200 || !response.body().startsWith("goroutine ")) {
            throw IOException("pprof answered ${response.statusCode()}")
        }
        return response.body()
    }
}
