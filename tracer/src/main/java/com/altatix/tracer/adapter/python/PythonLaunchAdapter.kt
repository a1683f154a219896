package com.altatix.tracer.adapter.python

import com.altatix.tracer.adapter.AttachRefused
import com.altatix.tracer.adapter.Capability
import com.altatix.tracer.adapter.LaunchEndpoint
import com.altatix.tracer.adapter.LaunchPlan
import com.altatix.tracer.adapter.ProcessCandidate
import com.altatix.tracer.adapter.TraceAdapter
import com.altatix.tracer.adapter.TraceOptions
import com.altatix.tracer.adapter.TraceSource

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.util.Arrays
import java.util.HexFormat

/**
 * Python, start-only: a target launched under tracing loads a `sitecustomize` sampler at interpreter startup,
 * found through PYTHONPATH. A running Python cannot be attached to. Programs the target starts inherit the
 * env and join too.
 */
class PythonLaunchAdapter(
    private val agentHome: Path = defaultAgentHome(),
) : TraceAdapter {
    override val id = "python-sampler"
    override val runtime = "python"
    override val capabilities = setOf(Capability.SAMPLE_STACKS, Capability.SOURCE_LINES, Capability.LAUNCH)

    override val unavailable: String? = null

    override fun recognizes(process: ProcessCandidate): Boolean =
        process.executable.startsWith("python") || process.executable == "Python"

    override fun name(process: ProcessCandidate): String {
        val words = process.args.split(Regex("\\s+")).filter(String::isNotBlank)
        // The interpreter's own flags come before the first word that is neither a flag nor the
        // value of -W or -X, usually the script; flags after it are the script's own.
        val flags = words.take(words.indices.firstOrNull { !words[it].startsWith("-") && words.getOrNull(it - 1) !in VALUED } ?: words.size)
        // `python -m pkg.mod args` is named by its module.
        val dashM = flags.indexOf("-m")
        if (dashM >= 0) {
            // A trailing `-m` with no module after it falls through to the checks below.
            words.getOrNull(dashM + 1)?.let { return it }
        }
        if ("-c" in flags) return "${process.executable} -c"
        // Otherwise the file name of the first word that is not a flag, usually the script.
        words.firstOrNull { !it.startsWith("-") }?.let { return it.substringAfterLast('/') }
        return process.executable
    }

    override fun describe(process: ProcessCandidate): String =
        "Python: macOS lets nothing outside a running Python read it without root. Start it with tracing " +
            "(Trace from start) to follow it."

    override fun attach(process: ProcessCandidate, options: TraceOptions): TraceSource =
        throw AttachRefused(describe(process))

    override fun prepareLaunch(endpoint: LaunchEndpoint, options: TraceOptions): LaunchPlan {
        val dir = install()
        // Insertion order fixes the order of the assignments in the command prefix.
        val env = linkedMapOf(
            "WTFCODE_SAMPLER_ADDR" to endpoint.address,
            "WTFCODE_SAMPLER_TOKEN" to endpoint.token,
            "WTFCODE_SAMPLER_INTERVAL_MS" to options.intervalMs.toString(),
            "PYTHONPATH" to dir.toString(),
        )
        val shell = env.entries.joinToString(" ") { (k, v) ->
            when (k) {
                // The existing path stays a suffix: a target that owns PYTHONPATH keeps its own imports.
                "PYTHONPATH" -> "$k=${quote(v)}\${PYTHONPATH:+:\$PYTHONPATH}"
                else -> "$k=${quote(v)}"
            }
        }
        return LaunchPlan(
            env = env,
            shell = shell,
            note = "Every Python thread's stack every ${options.intervalMs} ms, from a sampler Python " +
                "loads at startup (sitecustomize). Not every line, no values. Programs it starts " +
                "(workers, subprocesses) join too.",
        )
    }

    // Content-addressed: a changed agent gets a new directory, and the file is written to a temp file and
    // moved into place, never written in place.
    private fun install(): Path {
        val bytes = javaClass.getResourceAsStream("/tracer/python/sitecustomize.py")?.use { it.readBytes() }
            ?: throw AttachRefused("The Python sampler is missing from this build.")
        // Keeps 12 hex characters, the first 6 bytes of the digest.
        val digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)).take(12)
        val version = "python-$digest"
        val dir = agentHome.resolve(version)
        val module = dir.resolve("sitecustomize.py")
        Files.createDirectories(dir)
        // Keeps other accounts from placing or rewriting the module: this fails where another
        // account owns either directory, and is skipped only where the file system has no POSIX
        // permissions; the directories then keep their default access.
        for (owned in listOf(agentHome, dir)) try {
            Files.setPosixFilePermissions(owned, PosixFilePermissions.fromString("rwx------"))
        } catch (_: UnsupportedOperationException) {
        }
        // Rewrites only when the file is missing or its bytes differ from the bundled copy, so a
        // repeat launch writes nothing.
        if (!Files.isRegularFile(module) || !Arrays.equals(Files.readAllBytes(module), bytes)) {
            val tmp = Files.createTempFile(dir, "sitecustomize", ".tmp")
            Files.write(tmp, bytes)
            // ATOMIC_MOVE means a concurrent launch reading the module sees either the old file or
            // the whole new one, never a partial write.
            Files.move(tmp, module, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
        return dir
    }

    private fun quote(value: String): String =
        if (value.all { it.isLetterOrDigit() || it in "/._-:" }) value
        else "'" + value.replace("'", "'\\''") + "'"

    companion object {
        private val VALUED = setOf("-W", "-X")

        fun defaultAgentHome(): Path = Path.of(System.getProperty("java.io.tmpdir"), "wtfcode-tracer")
    }
}
