/*
 * Resolves a recorded source's path through the SourceResolver and grades how closely the
 * workspace copy matches it. match runs the resolver lookup on the IO dispatcher. It then hashes
 * the workspace file only when a resolved path, a workspace root and a recorded hash all exist.
 * The recorded text is returned only when the caller asks for it, though hasText still reports
 * whether any exists.
 */
package com.altatix.tracer.recording

import com.altatix.client.response.RecordedSourceResponse
import com.altatix.tracer.host.SourceResolver
import com.altatix.tracer.protocol.Frame
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * First contact with a recorded source: resolve its path and say how faithfully that path is known.
 */
class SourceMatcher(private val root: () -> Path?, private val resolver: SourceResolver) {
    suspend fun match(connection: String, version: SourceVersion, withText: Boolean): RecordedSourceResponse {
        val (resolved, verdict) = runInterruptible(Dispatchers.IO) { locate(version) }
        val workspace = root()
        val fidelity: String
        // This branch wins when either the resolver found nothing or the root supplier returns
        // null, even if a hash was recorded.
        if (resolved == null || workspace == null) {
            fidelity = "missing"
        } else if (version.hash == null) {
            // With no recorded hash there is nothing to compare against, so the resolved path
            // stands unchecked.
            fidelity =
                "unverified"
        } else {
            val target = workspace.resolve(resolved)
            // An unreadable or oversized file hashes to null, which never equals the non-null
            // recorded hash, so it grades as "mismatched".
            fidelity = if (hashOf(target) == version.hash) "verified" else "mismatched"
        }
        return RecordedSourceResponse(
            connection = connection,
            source = version.source,
            key = version.key,
            path = version.path,
            className = version.className,
            resolved = resolved,
            match = verdict,
            fidelity = fidelity,
            language = version.language,
            probes = version.probes.asList(),
            functions = version.functions,
            unsupported = version.unsupported,
            text = if (withText) version.text else null,
            hasText = version.text != null,
        )
    }

    /** Resolver-shaped frame built from the recorded path and, when present, its class. */
    private fun locate(version: SourceVersion): Pair<String?, String> {
        // A source with no recorded path skips the resolver entirely and reports match "none".
        val path = version.path ?: return null to "none"
        // With a class name, only the last path segment goes in as the file name, so "a/b/Foo.kt"
        // becomes "Foo.kt".
        val frame = if (version.className != null) Frame("", version.className, path.substringAfterLast('/'))
        else Frame("", null, path)
        val located = resolver.resolve(frame)
        return located.path to located.match
    }

    /** SHA-256 of the workspace file, or null when unreadable or too large to be one of our sources. */
    private suspend fun hashOf(file: Path): String? = runInterruptible(Dispatchers.IO) {
        // Any IO failure during the size check or read becomes null.
        runCatching {
            if (!Files.isRegularFile(file) || Files.size(file) > MAX_HASHED) null
            else HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)))
        }.getOrNull()
    }

    private companion object {
        /**
         * This caps hashing at 8 × 1024 × 1024 = 8,388,608 bytes.
         */
        const val MAX_HASHED: Long = 8L * 1024 * 1024
    }
}
