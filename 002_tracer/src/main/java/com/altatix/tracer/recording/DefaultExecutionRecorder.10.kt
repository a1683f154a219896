package com.altatix.tracer.recording

import com.altatix.client.Json
import com.altatix.client.response.RecorderProducerResponse
import com.altatix.notification.Link
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

public class DefaultExecutionRecorder public constructor(
    private val files: () -> List<String>,
    private val home: Path?,
) : ExecutionRecorder, RecorderListener {

    private var published: CollectorEndpoint? = null

    // Derives package patterns from the folders of the recorded source files.
    private fun packages(): List<String> {
        val folders = runCatching(files).getOrDefault(emptyList())
            .mapNotNull { path -> SOURCE_ROOT.find(path)?.groupValues?.get(1)?.substringBeforeLast('/', "")?.takeIf(String::isNotEmpty)?.split('/') }
            .distinct()
        if (folders.isEmpty()) return emptyList()
        // Keeps only the leading folders shared by every file, so com/a/x and com/a/y reduce to
        // [com, a].
        val shared = folders.reduce { left, right -> left.zip(right).takeWhile { (a, b) -> a == b }.map { it.first } }
        // Two or more shared folders give one pattern, such as "com.a.*".
        if (shared.size >= 2) return listOf(shared.joinToString(".") + ".*")
        // Otherwise each file gives a pattern from its first two folders, with at most eight
        // distinct patterns.
        return folders.map { it.take(2).joinToString(".") + ".*" }.distinct().take(8)
    }

    // Writes the endpoint to a temporary file and moves it atomically into place.
    private suspend fun publish(endpoint: CollectorEndpoint) {
        val directory = home?.resolve("tracer") ?: return
        // Skips the write when this endpoint is already the published one.
        if (ask { published == endpoint }) return
        runInterruptible(Dispatchers.IO) {
            // Any failure while writing is swallowed here.
            runCatching {
                Files.createDirectories(directory)
                val temporary = Files.createTempFile(directory, "recorder", ".tmp")
                // Setting permissions is best effort, so file systems without POSIX attributes
                // still get the file.
                runCatching { Files.setPosixFilePermissions(temporary, PosixFilePermissions.fromString("rw-------")) }
                Files.writeString(temporary, Json.write(mapOf("addr" to endpoint.address, "token" to endpoint.token, "pid" to ProcessHandle.current().pid())))
                // With ATOMIC_MOVE, readers see either the old file or the complete new one, never
                // a partial write.
                Files.move(temporary, directory.resolve("recorder.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            }
        }
        ask { published = endpoint }
    }

    private fun connectionGone(name: String, producer: RecorderProducerResponse): RecorderProducerResponse = producer.copy(connected = false)

    private fun collectorStopped(detail: String, producer: RecorderProducerResponse): RecorderProducerResponse = producer.copy(connected = false)

    private sealed interface Input {
        class Line(val connection: String, val dropped: Int, val line: JsonNode) : Input

        class Gone(val connection: String, val reason: String) : Input

        class Stopped(val reason: String) : Input

        class Ask(val run: suspend () -> Unit) : Input
    }

    public companion object {
        private val SOURCE_ROOT = Regex("(?:^|/)src/main/(?:java|kotlin)/(.+\\.(?:java|kt))$")
        public val EXECUTION: Link = Link("execution")
    }

    private class BootstrapLinkage(private val value: Any?, private val error: LinkageError?) {
        fun get(): Any? {
            if (error != null) throw error
            return value
        }

        companion object {
            private val cells = AtomicReferenceArray<BootstrapLinkage?>(2)

            @Suppress("UNCHECKED_CAST")
            fun <T : Throwable> pass(error: Throwable): RuntimeException = throw error as T

            fun failure(error: ReflectiveOperationException): LinkageError =
                error.cause as? LinkageError ?: run {
                    val converted = when (error) {
                        is IllegalAccessException -> IllegalAccessError(error.message)
                        is NoSuchMethodException -> NoSuchMethodError(error.message)
                        is NoSuchFieldException -> NoSuchFieldError(error.message)
                        else -> IncompatibleClassChangeError(error.message)
                    }
                    converted.also { it.initCause(error.cause ?: error) }
                }

            fun keep(slot: Int, value: Any?, error: LinkageError?): BootstrapLinkage {
                // The first value stored in a slot wins, so every later caller for that slot gets
                // the same value or error.
                cells.compareAndSet(slot, null, BootstrapLinkage(value, error))
                return requireNotNull(cells.get(slot))
            }

            fun site(bootstrap: MethodHandle, vararg args: Any?): Any? =
                try {
                    bootstrap.invokeWithArguments(*args).let {
                        if (it !is CallSite) throw ClassCastException()
                        // args[2] is the expected call-site type, and a target of any other type
                        // is rejected.
                        if (it.target.type() != args[2]) throw WrongMethodTypeException()
                        it
                    }
                } catch (error: Error) { throw error } catch (error: Throwable) {
                    throw BootstrapMethodError(error)
                }

            fun constant(bootstrap: MethodHandle, vararg args: Any?): Any? =
                try {
                    // The bootstrap needs at least two parameters and a Lookup first.
                    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
                    val type = args[2] as Class<*>
                    // Passing through identity(type) checks the bootstrap result against the
                    // requested class.
                    MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(*args))
                } catch (error: Error) { throw error } catch (error: Throwable) {
                    throw BootstrapMethodError(error)
                }
        }
    }
}
