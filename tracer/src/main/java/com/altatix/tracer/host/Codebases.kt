package com.altatix.tracer.host

import com.altatix.tracer.protocol.ProcessInfo
import java.nio.file.Files
import java.nio.file.Path

/**
 * Guesses the likely codebase behind a process. Best effort: finds existing
 * paths in the command line (plus the binary for native runtimes and the cwd),
 * then walks each up to its `.git` root, or else to the nearest directory with
 * a build marker file. Probes the filesystem, so it blocks.
 */
object Codebases {
    private val MARKERS = listOf(
        "package.json", "go.mod", "Cargo.toml", "pyproject.toml", "setup.py", "requirements.txt", "pom.xml",
        "build.gradle", "build.gradle.kts", "settings.gradle", "settings.gradle.kts", "build.sbt",
        "CMakeLists.txt", "Makefile",
    )
    private val INSTALLED = listOf(
        "/opt/homebrew/", "/usr/", "/Applications/", "/Library/", "/System/", "/private/var/folders/", "/nix/",
    )

    fun guess(
        process: ProcessInfo,
        home: Path = Path.of(System.getProperty("user.home")),
        installed: List<String> = INSTALLED,
    ): String? {
        val cwd = process.cwd?.let { Path.of(it) }
        val starts = buildList<Path> {
            // Keeps path-like tokens that are not flags; relative ones need a cwd, and unparsable
            // ones are dropped by runCatching.
            process.args.split(Regex("\\s+"))
                .filter { it.contains('/') && !it.startsWith("-") && !it.contains("node_modules") }
                .forEach { token ->
                    runCatching { if (token.startsWith("/")) Path.of(token) else cwd?.resolve(token) }
                        .getOrNull()?.takeIf { Files.exists(it) }?.let(::add)
                }
            // Compiled runtimes run a binary that usually sits inside the project tree, such as
            // under `target/`.
            if (process.runtime == "native" || process.runtime == "go" || process.runtime == "rust") {
                add(Path.of(process.command))
            }
            cwd?.let(::add)
        }
        // Candidates are tried in insertion order (args, binary, cwd), and the first that yields a
        // root wins.
        return starts.asSequence()
            .map { it.toAbsolutePath().normalize() }
            .filter { p -> installed.none { p.toString().startsWith(it) } } // not an installed tool
            .mapNotNull { root(it, home) }
            .firstOrNull()?.toString()
    }

    private fun root(start: Path, home: Path): Path? {
        val from = if (Files.isDirectory(start)) start else start.parent ?: return null
        // The walk stops below home and below the filesystem root, so neither is ever returned.
        val chain = generateSequence(from) { it.parent }.takeWhile { it != home && it.parent != null }.toList()
        // A `.git` anywhere up the chain beats a nearer marker, so a subpackage resolves to its
        // repository root.
        return chain.firstOrNull { Files.exists(it.resolve(".git")) }
            ?: chain.firstOrNull { dir -> MARKERS.any { Files.exists(dir.resolve(it)) } }
    }
}
