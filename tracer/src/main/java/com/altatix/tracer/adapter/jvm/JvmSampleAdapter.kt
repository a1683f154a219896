package com.altatix.tracer.adapter.jvm

import com.altatix.tracer.adapter.Capability
import com.altatix.tracer.adapter.LaunchEndpoint
import com.altatix.tracer.adapter.LaunchPlan
import com.altatix.tracer.adapter.ProcessCandidate
import com.altatix.tracer.adapter.Started
import com.altatix.tracer.adapter.TraceAdapter
import com.altatix.tracer.adapter.TraceOptions
import com.altatix.tracer.adapter.TraceSource
import com.sun.tools.attach.VirtualMachine
import java.nio.file.Path

/** Attaches to a running JVM and accepts sampled stacks with file and line. */
class JvmSampleAdapter : TraceAdapter {

    override val id = "jvm-sample"

    override val runtime = "jvm"

    override val capabilities =
        setOf(Capability.SAMPLE_STACKS, Capability.SOURCE_LINES, Capability.ATTACH_RUNNING)

    /**
     * Attaching is a permissions question, and [JvmSampler] names the cause of a refusal
     * when the attach fails.
     */
    override var unavailable: String? = null
        /**
         * Nothing in this class assigns it, so it stays null; a refused attach surfaces as
         * AttachRefused from attach() instead.
         */
        private set

    /**
     * A plain "java" executable is claimed even when the JDK does not list it as attachable.
     * describe() then explains why attaching may fail.
     */
    override fun recognizes(process: ProcessCandidate): Boolean =
        process.jvmDisplayName != null || process.executable == "java"

    override fun name(process: ProcessCandidate): String {
        val display = process.jvmDisplayName.orEmpty().trim()
        val parts = display.split(' ').filter { it.isNotBlank() }
        val first = parts.firstOrNull().orEmpty()
        // A source file run directly has the launcher class as its first token; name the
        // script file instead, the same way a jar is named after its file.
        if (first.endsWith("SourceLauncher") || first == "com.sun.tools.javac.launcher.Main") {
            // For example, "…SourceLauncher Main.java arg" is named "Main.java". With no second
            // token, the launcher class name is kept.
            return parts.getOrNull(1)?.let { Path.of(it).fileName.toString() } ?: first
        }
        return when {
            // With no display name, the first token is empty, so the executable names the process.
            first.isEmpty() -> process.executable
            // For example, "build/libs/app.jar --port 80" is named "app.jar"; a main class is
            // named as it is.
            first.endsWith(".jar") -> Path.of(first).fileName.toString()
            else -> first
        }
    }

    override fun describe(process: ProcessCandidate): String = if (process.jvmDisplayName != null) {
        "Java, Kotlin or Scala: sampled thread stacks with file and line."
    } else {
        "A JVM the JDK does not list as attachable: it may run as another user or have attach disabled."
    }

    override fun attach(process: ProcessCandidate, options: TraceOptions): TraceSource =
        JvmSampler(process.pid, options.intervalMs)

    override fun prepareLaunch(endpoint: LaunchEndpoint, options: TraceOptions): LaunchPlan = super.prepareLaunch(endpoint, options)

    override fun start(target: String, options: TraceOptions): Started = super.start(target, options)

    /**
     * The PIDs on this host the JDK lists as attachable, with their display names, or none
     * when listing fails.
     */
    companion object {
        fun attachable(): Map<Long, String> = runCatching {
            // A non-numeric id would throw inside runCatching and empty the whole map, not just
            // skip that entry.
            VirtualMachine.list().associate { it.id().toLong() to it.displayName() }
        }.getOrElse { emptyMap() }
    }
}
