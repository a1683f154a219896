/*
 * resolve matches a frame's file against a cached Index of the folder's files. index() rebuilds
 * that Index whenever the hash of the folder and the list changes. An absolute file must lie under
 * the folder and be listed, and a relative one with a slash must match a single listed suffix. A
 * bare name is settled first by the frame owner's package, then by being the only file with that
 * name; anything else resolves to Resolved.NONE.
 */
package com.altatix.tracer.host

import com.altatix.tracer.protocol.Frame
import java.nio.file.Path

/**
 * Which of the folder's files a frame stands for: by its path under the folder ("path"), by the
 * package of its class ("class"), by a path's trailing part ("suffix"), or by a file name no other
 * file shares ("name").
 */
class SourceResolver(private val root: () -> Path?, private val files: () -> List<String>) {
    private class Index(val generation: Int, val roots: List<Path>, val files: List<String>) {
        val known = files.toHashSet()
        val byName = files.groupBy { it.substringAfterLast('/') }
    }

    @Volatile private var index: Index? = null

    /** Changes whenever the folder or its file list does, so what was resolved can be resolved again. */
    fun generation(): Int = generation(root(), files())

    private fun generation(folder: Path?, listed: List<String>): Int = listOf(folder?.toString(), listed).hashCode()

    fun resolve(frame: Frame): Resolved {
        val file = frame.file?.takeIf { it.isNotEmpty() } ?: return Resolved.NONE
        val index = index() ?: return Resolved.NONE
        if (file.startsWith("/")) {
            val path = runCatching { Path.of(file).normalize() }.getOrNull() ?: return Resolved.NONE
            // The path is made relative to the folder as given, or to its real path, and counts
            // only if that relative path is listed.
            return index.roots.firstOrNull { path.startsWith(it) }
                ?.relativize(path)?.toString()
                ?.takeIf { it in index.known }
                ?.let { Resolved(it, "path") }
                ?: Resolved.NONE
        }
        val relative = file.removePrefix("./")
        // "demo/Busy.java" matches "src/main/java/demo/Busy.java"; two such matches give NONE.
        if ('/' in relative) return unique(index.files.filter { it == relative || it.endsWith("/$relative") }, "suffix")
        val named = index.byName[relative].orEmpty()
        val owner = frame.owner?.takeIf { '.' in it }
        if (owner != null) {
            // Owner "demo.Busy" gives "demo", so "src/main/java/demo/Busy.java" wins over other
            // files named Busy.java.
            val folder = owner.substringBeforeLast('.').replace('.', '/')
            named.firstOrNull { it == "$folder/$relative" || it.endsWith("/$folder/$relative") }?.let { return Resolved(it, "class") }
        }
        return unique(named, "name")
    }

    private fun unique(candidates: List<String>, match: String): Resolved =
        candidates.singleOrNull()?.let { Resolved(it, match) } ?: Resolved.NONE

    @Synchronized
    private fun index(): Index? {
        val folder = root() ?: return null
        val listed = files()
        val generation = generation(folder, listed)
        index?.takeIf { it.generation == generation }?.let { return it }
        val absolute = folder.toAbsolutePath().normalize()
        // Both the absolute and the real path serve as roots, so a folder reached through a
        // symbolic link matches either spelling.
        val roots = listOfNotNull(absolute, runCatching { absolute.toRealPath() }.getOrNull()).distinct()
        // Files are kept relative to the folder, with forward slashes.
        val relative = listed.mapNotNull { name ->
            val path = runCatching { Path.of(name) }.getOrNull() ?: return@mapNotNull null
            // Absolute names outside the folder are dropped; relative ones are kept, normalized.
            val inside = if (path.isAbsolute) roots.firstOrNull { path.normalize().startsWith(it) }?.relativize(path.normalize()) else path.normalize()
            inside?.toString()?.replace('\\', '/')
        }
        return Index(generation, roots, relative).also { index = it }
    }
}
