package com.altatix.examples

import com.altatix.client.request.RecordingStartRequest
import com.altatix.tracer.host.DefaultExecutionTracer
import com.altatix.tracer.host.TracerRecorderLink
import com.altatix.tracer.recording.DefaultExecutionRecorder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.relativeTo
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * The embedding program's part: follow a running program for a few seconds and print its hot
 * functions in the folder's files, then, for a JVM, record it for a few seconds.
 *
 * Usage: TraceExampleKt FOLDER PID
 */
fun main(args: Array<String>) = runBlocking {
    val folder = Path.of(args[0]).toAbsolutePath().normalize()
    val pid = args[1].toLong()
    val files = Files.walk(folder).use { paths ->
        paths.filter { it.isRegularFile() && "/." !in it.toString() && "/target/" !in it.toString() }
            .map { it.relativeTo(folder).toString() }.toList()
    }
    val startedAt = ProcessHandle.of(pid).flatMap { it.info().startInstant() }.orElseThrow().toEpochMilli()
    DefaultExecutionTracer({ folder }, { files }).use { tracer ->
        val session = tracer.attach(pid, startedAt)
        println("Following ${session.process.name} (${session.adapter}) for 3 seconds...")
        delay(3_000)
        tracer.session(session.id).functions.take(10).forEach {
            println("%5d  %s  %s:%s".format(it.self, it.frame.function, it.frame.path, it.frame.line ?: "?"))
        }
        tracer.discard(session.id)
        if (session.adapter != "jvm-sample") return@use

        DefaultExecutionRecorder(TracerRecorderLink(tracer), { folder }, { files }).use { recorder ->
            val recording = recorder.start(RecordingStartRequest(pid = pid, startedAt = startedAt))
            println("Recording ${recording.target.name} for 3 seconds...")
            delay(3_000)
            val stopped = recorder.stop(recording.id)
            println("Recording ${stopped.state} (${stopped.lastSequence}): ${stopped.events} events")
            println(recorder.read(recording.id, 0, 4096))
        }
    }
}
