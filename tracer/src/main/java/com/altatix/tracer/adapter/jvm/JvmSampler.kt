package com.altatix.tracer.adapter.jvm

import com.altatix.tracer.adapter.AttachRefused
import com.altatix.tracer.adapter.Folder
import com.altatix.tracer.adapter.SourceGone
import com.altatix.tracer.adapter.TraceSource
import com.altatix.tracer.adapter.Window
import com.altatix.tracer.protocol.Frame
import com.sun.tools.attach.VirtualMachine
import java.lang.management.ManagementFactory
import java.lang.management.ThreadInfo
import java.lang.management.ThreadMXBean
import java.util.concurrent.TimeUnit
import javax.management.remote.JMXConnector
import javax.management.remote.JMXConnectorFactory
import javax.management.remote.JMXServiceURL

/**
 * Attaches to a running JVM and starts its local management agent. Each window takes thread
 * stacks through the platform ThreadMXBean: runnable threads contribute their stacks, each
 * frame with the file and line the JVM reports.
 */
class JvmSampler(
    private val pid: Long,
    override val intervalMs: Int,
    private val windowMs: Long = 1000,
    private val maxDepth: Int = 96,
) : TraceSource {

    override val note = "Thread dumps every $intervalMs ms through the JVM's local management agent: " +
        "where runnable threads were, with file and line. Not every line, no values. " +
        "The agent stays started in the app after detaching."

    /**
     * Attaching happens at construction. If it fails, no sampler exists, so there is nothing to
     * close.
     */
    private val vm: VirtualMachine = try {
        VirtualMachine.attach(pid.toString())
    } catch (error: Exception) {
        throw AttachRefused(
            "The JVM refused to attach (${error.message ?: error.javaClass.simpleName}). It may " +
                "run as another user or have attach disabled (-XX:+DisableAttachMechanism).",
        )
    }

    private val connector: JMXConnector
    private val threads: ThreadMXBean

    init {
        var opened: JMXConnector? = null
        try {
            // The returned string is the agent's JMX service URL, which the connector dials.
            connector = JMXConnectorFactory.connect(JMXServiceURL(vm.startLocalManagementAgent())).also { opened = it }
            threads = ManagementFactory.newPlatformMXBeanProxy(
                connector.mBeanServerConnection, ManagementFactory.THREAD_MXBEAN_NAME, ThreadMXBean::class.java,
            )
        } catch (error: Exception) {
            // Do not leave the connection open, or the target attached to this process, if the
            // agent cannot start.
            runCatching { opened?.close() }
            runCatching { vm.detach() }
            throw AttachRefused(
                "Attached, but the JVM could not start its local management agent " +
                    "(${error.message ?: error.javaClass.simpleName}). Its runtime may lack " +
                    "jdk.management.agent.",
            )
        }
    }

    /** Takes thread dumps for the window, folding runnable threads. */
    override fun window(): Window {
        val folder = Folder()
        // The deadline is checked before each dump, so the last sleep can run past it by up to
        // intervalMs. With windowMs 1000 and intervalMs 10, a window holds about 100 dumps when
        // each dump is fast.
        val deadline = System.currentTimeMillis() + windowMs

        while (System.currentTimeMillis() < deadline) {
            val tick = System.nanoTime()
            val dump = try {
                // Lock info is skipped and each stack is capped at maxDepth frames. Deeper stacks
                // keep their top frames and lose the outermost ones.
                threads.dumpAllThreads(false, false, maxDepth)
            } catch (error: Exception) {
                // A failed dump means either the process is gone or the connection broke;
                // say which.
                val alive = ProcessHandle.of(pid).map { it.isAlive }.orElse(false)
                val reason = if (alive) {
                    "Lost the connection to the JVM: " +
                        (error.message ?: error.javaClass.simpleName)
                } else {
                    "The process ended."
                }
                throw SourceGone(reason)
            }
            for (thread in dump) {
                fold(thread, folder)
            }
            val elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - tick)
            // The dump's own time is subtracted to hold the cadence. A 4 ms dump at 10 ms sleeps
            // 6; a 15 ms dump still sleeps 1.
            Thread.sleep((intervalMs - elapsed).coerceAtLeast(1))
        }
        return folder.window()
    }

    private fun fold(info: ThreadInfo?, folder: Folder) {
        // Rank only runnable threads that are not observers. A runnable thread whose top
        // frame is native I/O counts as idle instead of as a stack.
        val current = info ?: return
        if (current.threadState != Thread.State.RUNNABLE) return
        // Prefix match, so "RMI TCP Connection(3)-…" is skipped too.
        if (OBSERVER_THREADS.any { current.threadName.startsWith(it) }) return
        val stack = current.stackTrace
        if (stack.isEmpty()) return
        // stack[0] is the innermost frame, where the thread is currently executing.
        if (isIoWait(stack[0])) {
            folder.idle += 1
            return
        }
        folder.add(
            current.threadName,
            stack.map {
                Frame(
                    function = it.methodName,
                    file = it.fileName,
                    line = it.lineNumber.takeIf { line -> line > 0 },
                    owner = it.className,
                    native = it.isNativeMethod,
                )
            },
        )
    }

    /** Closes the management connection and detaches, ignoring failures. */
    override fun close() {
        // The connector closes before detaching. Each step is wrapped separately, so one failing
        // never skips the other.
        runCatching { connector.close() }
        runCatching { vm.detach() }
    }

    companion object {
        /** Observer and helper threads are not the app and never shape the trace. */
        private val OBSERVER_THREADS = listOf(
            "RMI TCP",
            "RMI Scheduler",
            "JMX server connection timeout",
            "Attach Listener",
            "Signal Dispatcher",
            "Reference Handler",
            "Finalizer",
            "Common-Cleaner",
            "Notification Thread",
        )

        /** Class prefixes whose native methods block on I/O. */
        private val IO_WAIT_OWNERS = listOf("sun.nio.ch.", "java.net.", "sun.nio.fs.", "java.io.FileInputStream", "io.netty.channel.kqueue.Native", "io.netty.channel.epoll.Native")

        /** Whether [top] is a native method of a class that blocks on I/O. */
        fun isIoWait(top: StackTraceElement): Boolean = top.isNativeMethod && IO_WAIT_OWNERS.any { top.className.startsWith(it) }
    }
}
