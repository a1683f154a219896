package com.altatix.tracer.adapter.node

import com.altatix.process.LocalProcesses
import com.altatix.process.Processes
import com.altatix.tracer.adapter.AttachRefused
import com.altatix.tracer.adapter.Capability
import com.altatix.tracer.adapter.ListeningPorts
import com.altatix.tracer.adapter.ProcessCandidate
import com.altatix.tracer.adapter.TraceAdapter
import com.altatix.tracer.adapter.TraceOptions
import com.altatix.tracer.adapter.TraceSource

import java.nio.file.Files
import java.nio.file.Path

val PROCESSES: Processes = LocalProcesses()

/**
 * Attaches to Node.js by opening its inspector and running V8's sampling
 * profiler, mapping frames back to TypeScript through the source maps on disk.
 */
class NodeInspectorAdapter(
    private val lsof: Path = ListeningPorts.LSOF,
    private val kill: Path = Path.of("/bin/kill"),
) : TraceAdapter {
    override val id = "node-inspector"
    override val runtime = "node"
    override val capabilities = setOf(
        Capability.SAMPLE_STACKS,
        Capability.SOURCE_LINES,
        Capability.EXECUTION_COUNTS,
        Capability.ATTACH_RUNNING,
    )
    // Computed once when the adapter is built. Windows is checked first, so the lsof/kill message
    // never appears there.
    override val unavailable: String? = when {
        System.getProperty("os.name").startsWith("Windows") ->
            "Attaching to Node on Windows is not supported yet."

        Files.isExecutable(lsof) && Files.isExecutable(kill) -> null
        else -> "Following Node needs lsof and kill, which this system lacks."
    }

    // Exact name match, so only a process whose executable is `node` counts.
    override fun recognizes(process: ProcessCandidate): Boolean =
        process.executable == "node"

    override fun name(process: ProcessCandidate): String {
        // `node --enable-source-maps /app/server.js run` should name `server.js`,
        // not `node`: options may come before the script, so skip them and take
        // the first token that could be a file. `-r x.js` and `--env-file .env`
        // each consume the argument that follows them.
        val tokens = process.args.split(' ').filter { it.isNotBlank() }
        // Example: `node -r dotenv/config app.js` skips `-r` and its value, goes from 0 to 2, and
        // returns `app.js`. `--env-file=.env` is a single token, so it is skipped as a plain flag.
        var index = 0
        while (index < tokens.size) {
            val token = tokens[index]
            when {
                token in VALUE_FLAGS -> index += 2
                token.startsWith("-") -> index += 1
                else -> return token.substringAfterLast('/').ifEmpty { process.executable }
            }
        }
        // Reached when every token is a flag or a flag's value, as in `node --inspect`.
        return process.executable
    }

    override fun describe(process: ProcessCandidate): String {
        // An unsupported system is reported ahead of any dev-server warning.
        unavailable?.let { return it }
        devServer(process)?.let { name ->
            return "A front-end dev server ($name): it builds and serves your files, but your " +
                "components run in the browser, not here. Following it shows $name's own work."
        }
        return "Node.js: sampled JavaScript stacks, mapped to TypeScript through source maps. " +
            "Attaching opens its inspector on loopback until it exits."
    }

    /**
     * A front-end dev server is still Node, but attaching to it measures the dev
     * server, not the components. Say so before the user aims at the wrong process.
     *
     * Matched on `node_modules/<tool>/`, so `my-vite-plugins/` never matches.
     * The `(?:\.pnpm/[^/]+/node_modules/)?` alternative is load-bearing: under
     * pnpm the real path is
     * `/app/node_modules/.pnpm/vite@6/node_modules/vite/bin/vite.js`, and the bare
     * `node_modules/vite` never occurs contiguously in it.
     */
    private fun devServer(process: ProcessCandidate): String? =
        process.args.split(' ').firstNotNullOfOrNull { token ->
            val path = runCatching { Path.of(token).normalize().toString() }.getOrDefault(token)
            // Group 1 is the tool, for example `@rspack/cli`. The tool name must be followed by
            // `/`, so a bare `node_modules/vite` does not match.
            DEV_SERVER.find(path)?.groupValues?.get(1)
        }

    override fun attach(process: ProcessCandidate, options: TraceOptions): TraceSource {
        // Refused before the inspector is opened, so an unsupported system never touches the
        // process.
        unavailable?.let { throw AttachRefused(it) }
        val endpoint = Inspectors.open(process, lsof, kill)
        return NodeSampler(process.pid, endpoint, options.intervalMs, exact = options.exact)
    }

    private companion object {
        val DEV_SERVER =
            Regex("""(?:^|/)node_modules/(?:\.pnpm/[^/]+/node_modules/)?(vite|webpack-dev-server|webpack|parcel|@rspack/cli|rollup|esbuild)/""")

        /**
         * Node flags that consume the argument after them. Without these a name
         * resolver reads `node --env-file .env server.js` as `.env`.
         */
        val VALUE_FLAGS = setOf(
            "-r", "--require", "--import", "--loader", "--experimental-loader",
            "-e", "--eval", "-p", "--print", "--env-file", "--conditions", "-C", "--title",
        )
    }
}
