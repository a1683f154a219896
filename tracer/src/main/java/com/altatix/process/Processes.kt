/*
 * ProcessSpec says what to run, and LocalProcesses turns it into ProcessBuilder redirects. call
 * runs the command to its end: it closes stdin, drains stdout on a pool thread and waits up to the
 * timeout. It kills the command on timeout or interrupt, and throws Exited for a non-zero code
 * only when ignoreExitCode is false.
 */
package com.altatix.process

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

/** What to run: the command line, whether stderr joins the output, and whether the output is kept. */
data class ProcessSpec(
    val command: List<String>,
    val mergeStderr: Boolean = false,
    val captureOutput: Boolean = true,
    /** False makes a non-zero exit a [ProcessFailure.Exited]. */
    val ignoreExitCode: Boolean = true,
)

/** How a finished command ended. */
data class ProcessResult(val exitCode: Int, val output: String) {
    val ok: Boolean get() = exitCode == 0
}

sealed class ProcessFailure(message: String) : Exception(message) {
    class TimedOut(command: String) : ProcessFailure("$command did not finish in time.")

    class Exited(command: String, val exitCode: Int) : ProcessFailure("$command exited with $exitCode.")
}

/** Starts the processes a [ProcessSpec] describes. */
interface Processes {
    fun start(spec: ProcessSpec): Process
}

class LocalProcesses : Processes {
    override fun start(spec: ProcessSpec): Process =
        ProcessBuilder(spec.command)
            .redirectErrorStream(spec.mergeStderr)
            .apply {
                // Unmerged stderr is discarded, so no unread error pipe can fill up and stall the
                // command.
                if (!spec.mergeStderr) redirectError(ProcessBuilder.Redirect.DISCARD)
                // With output discarded, call reads an empty stream and the result's output is "".
                if (!spec.captureOutput) redirectOutput(ProcessBuilder.Redirect.DISCARD)
            }
            .start()
}

/** Runs [spec] to its end within [timeout]; a command still running then, or when the wait is interrupted, is killed. */
fun Processes.call(spec: ProcessSpec, timeout: Duration): ProcessResult {
    val process = start(spec)
    // Closing stdin gives the command end of input at once, instead of leaving it waiting for data
    // that never comes.
    process.outputStream.close()
    // Read on another thread, so a full pipe never keeps the command from ending.
    val output = CompletableFuture.supplyAsync { process.inputStream.readAllBytes().toString(Charsets.UTF_8) }
    val finished = try {
        process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
    } catch (e: InterruptedException) {
        // An interrupted caller no longer waits for the command, so it is killed as at the timeout.
        process.destroyForcibly()
        throw e
    }
    if (!finished) {
        process.destroyForcibly()
        // Only the first word names the command, so ["git", "status"] reports "git did not finish
        // in time."
        throw ProcessFailure.TimedOut(spec.command.first())
    }
    // The exit code is known here, but the reader gets up to five more seconds to finish the
    // output.
    val result = ProcessResult(process.exitValue(), output.get(5, TimeUnit.SECONDS))
    if (!spec.ignoreExitCode && !result.ok) throw ProcessFailure.Exited(spec.command.first(), result.exitCode)
    return result
}
