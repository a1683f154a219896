package com.altatix.tracer.recording

import com.altatix.client.response.RecorderLaunchResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.util.HexFormat

/**
 * The recorder builds that ship inside the application, ready to attach to a backend or a web app.
 *
 * The builds are copied out to a versioned directory under [home], and that directory is what a
 * launch command points at.
 */
class RecorderArtifacts(
    private val home: Path,
    private val resource: (String) -> ByteArray? = CLASSPATH,
) {
    /** The web attach script, copied out with its runtime. Null if it was not packaged. */
    fun webAttach(): Path? = install("vite", listOf("attach.mjs", "runtime.js"))?.resolve("attach.mjs")

    /** The Node register module as a file URL for `--import`, or null if it was not packaged. */
    fun nodeImport(): String? = install("node", NODE)?.resolve("register.mjs")?.toUri()?.toString()

    /** The directory of the Python recorder, for `PYTHONPATH`, or null if it was not packaged. */
    fun pythonPath(): Path? = install("python-recorder", PYTHON)

    /**
     * The Go tool's top-level source files, copied out together with its runtime package.
     * Empty if it was not packaged.
     */
    fun goTool(): List<Path> {
        val source = install("go", GO) ?: return emptyList()
        // Only the top-level files are listed; the files under "rt/" are copied beside them but
        // not named.
        return GO.filterNot { '/' in it }.map { source.resolve(it) }
    }

    /** The LLDB driver script, copied out. Null if it was not packaged. */
    fun lldbDriver(): Path? = install("lldb", LLDB)?.resolve("driver.py")

    /** The built `wtfcode-agent` jar, copied out and ready to attach. Null if not packaged. */
    fun agent(): Path? = install("jvm", JVM)?.resolve("wtfcode-agent.jar")

    /**
     * Launch instructions for each kind of recorder, pointing at [endpoint]. [root], when given,
     * is passed on to the Node and Python recorders.
     */
    fun launches(endpoint: CollectorEndpoint, include: List<String>, root: Path? = null): List<RecorderLaunchResponse> {
        // An ordered map, so the printed command always starts with ADDR, then TOKEN.
        val withAddr = linkedMapOf(
            "WTFCODE_TRACE_ADDR" to endpoint.address,
            "WTFCODE_TRACE_TOKEN" to endpoint.token,
        )
        val rooted = if (root == null) {
            withAddr
        } else {
            // A copy, so ROOT reaches only node and python while vite, jvm and go keep `withAddr`
            // unchanged.
            LinkedHashMap(withAddr).apply { put("WTFCODE_TRACE_ROOT", root.toString()) }
        }
        return listOf(vite(withAddr), jvm(withAddr, include), node(rooted), python(rooted), go(withAddr))
    }

    /**
     * Installs a different file set under "vite" than `webAttach`, so the two land in separate
     * digest directories.
     */
    private fun vite(env: Map<String, String>): RecorderLaunchResponse {
        val source = install("vite", VITE)
            ?: return missing("vite", "Web app (Vite)", "deployable/tracer-vite")
        return RecorderLaunchResponse(
            kind = "vite",
            title = "Web app (Vite)",
            command = "${prefix(env)} node ${quote(source.resolve("launch.mjs").toString())}",
            environment = env,
            note = "Run it in the web app's folder instead of its usual dev command (it takes " +
                "--port, --host and --open). It starts the app's own Vite dev server with the " +
                "recorder added; the project's files and config are not changed.",
            code = "import wtfcode from ${jsString(source.resolve("index.mjs").toString())}" +
                "\n// vite.config: plugins: [wtfcode(), …]",
            passArguments = true,
            runExample = "--port 5173",
            altTitle = "Or add the plugin to the app's own vite.config",
            altNote = "With the plugin in its config, the app's usual dev command reports whenever " +
                "wtfcode is running.",
        )
    }

    private fun jvm(env: Map<String, String>, include: List<String>): RecorderLaunchResponse {
        val jar = agent()
            ?: return RecorderLaunchResponse(
                kind = "jvm",
                title = "Java or Kotlin backend",
                command = "",
                environment = null,
                note = null,
                code = null,
                error = "The Java agent is not packaged in this build.",
            )
        // For example, ["com.a.*", "com.b.*"] gives "include=com.a.*;com.b.*". An empty list falls
        // back to a placeholder the user is expected to edit.
        val scope = include.joinToString(";").ifEmpty { "your.package.*" }
        val option = "-javaagent:$jar=include=$scope"
        // `+` builds a new map, so `env` is unchanged. JAVA_TOOL_OPTIONS comes last in the
        // command, and the `*` in it makes `quote` wrap it in single quotes.
        val withOptions = env + ("JAVA_TOOL_OPTIONS" to option)
        return RecorderLaunchResponse(
            kind = "jvm",
            title = "Java or Kotlin backend",
            command = prefix(withOptions),
            environment = withOptions,
            note = "Put it in front of the command that starts the backend (java -jar, " +
                "./gradlew bootRun, mvn spring-boot:run). Every JVM that command starts loads the " +
                "recorder; only classes matching include are instrumented.",
            code = option,
            altTitle = "Or as a JVM option",
            altNote = "Add it to the run configuration, with WTFCODE_TRACE_ADDR and " +
                "WTFCODE_TRACE_TOKEN from the command above.",
            runExample = "./gradlew bootRun",
        )
    }

    private fun node(env: Map<String, String>): RecorderLaunchResponse {
        val root = install("node", NODE)
            ?: return missing("node", "Node.js backend", "deployable/tracer-node")
        val entry = root.resolve("register.mjs")
        // A file URL rather than a plain path, as `--import` expects.
        val withOption = env + ("NODE_OPTIONS" to "--import=${entry.toUri()}")
        return RecorderLaunchResponse(
            kind = "node",
            title = "Node.js backend",
            command = prefix(withOption),
            environment = withOption,
            note = "Put it in front of the command that starts the backend (node server.js, npm " +
                "run dev, tsx src/main.ts; Node 22.15 or later). Every Node process that command " +
                "starts loads the recorder, and only one that runs the project's own files " +
                "reports. JavaScript and TypeScript files of the open folder are followed; " +
                "node_modules is not. If you already set NODE_OPTIONS, add this --import to yours.",
            code = "node --import ${quote(entry.toString())} server.js",
            altTitle = "Or for one process",
            altNote = "With WTFCODE_TRACE_ADDR and WTFCODE_TRACE_TOKEN from the command above in " +
                "its environment.",
            runExample = "npm run dev",
        )
    }

    private fun python(env: Map<String, String>): RecorderLaunchResponse {
        val root = install("python-recorder", PYTHON)
            ?: return RecorderLaunchResponse(
                kind = "python",
                title = "Python backend",
                command = "",
                environment = null,
                note = null,
                code = null,
                error = "The Python recorder is not packaged in this build.",
            )
        // The environment map carries only the recorder folder. The shell command adds any
        // existing PYTHONPATH after it, and only when that is set and non-empty, so no stray
        // trailing colon appears.
        val withPath = env + ("PYTHONPATH" to root.toString())
        return RecorderLaunchResponse(
            kind = "python",
            title = "Python backend",
            command = "${prefix(env)} PYTHONPATH=${quote(root.toString())}\${PYTHONPATH:+:\$PYTHONPATH}",
            environment = withPath,
            note = "Put it in front of the command that starts the backend (python app.py, uvicorn app:app, " +
                "flask run, python manage.py runserver, pytest; Python 3.12 or later). Every Python process " +
                "that command starts loads the recorder, and only one that runs the project's own files " +
                "reports. Python files of the open folder are followed; installed packages and the " +
                "standard library are not.",
            code = withPath.entries.joinToString("\n") { (key, value) -> "$key=$value" },
            altTitle = "Or as environment variables",
            altNote = "For a run configuration. If it already sets PYTHONPATH, put this folder first in it.",
            runExample = "python app.py",
        )
    }

    private fun go(env: Map<String, String>): RecorderLaunchResponse {
        val source = install("go", GO)
            ?: return RecorderLaunchResponse(
                kind = "go",
                title = "Go backend",
                command = "",
                environment = null,
                note = null,
                code = null,
                error = "The Go recorder is not packaged in this build.",
            )
        // Only the top-level files go on the `go run` line; "rt/" is copied out with them.
        val tool = GO.filterNot { '/' in it }.joinToString(" ") { quote(source.resolve(it).toString()) }
        return RecorderLaunchResponse(
            kind = "go",
            title = "Go backend",
            command = "${prefix(env)} go run $tool",
            environment = env,
            note = "Put it in front of the go command that starts the backend, in the module's " +
                "folder (go run, go build, go test). It builds the program with probes in the " +
                "module's own packages through a build overlay: your files, go.mod and go.sum are " +
                "not written, and dependencies are not recorded. A binary built this way reports " +
                "whenever wtfcode is running.",
            code = "go run $tool build -o bin/server ./cmd/server",
            altTitle = "Or build once and run the binary as usual",
            altNote = "The binary finds wtfcode by itself when it starts; WTFCODE_TRACE_ADDR and " +
                "WTFCODE_TRACE_TOKEN are only needed to point it elsewhere.",
            runExample = "go run ./cmd/server",
        )
    }

    /**
     * Used for the kinds built with pnpm, so the message names where to build them.
     */
    private fun missing(kind: String, title: String, resources: String) =
        RecorderLaunchResponse(
            kind = kind,
            title = title,
            command = "",
            environment = null,
            note = null,
            code = null,
            error = "This recorder is not packaged in this build (run pnpm build in $resources).",
        )

    /**
     * Copies [files] into a directory named for their combined digest, skipping any already there.
     * Returns null if any of them is not packaged.
     *
     * A change in the files changes the digest, so it lands in a directory of its own instead of
     * overwriting an existing one.
     */
    private fun install(kind: String, files: List<String>): Path? {
        // The `return null` inside the lambda returns from `install` itself, so a single missing
        // resource means nothing is copied and the caller gets null. Entries keep the order of
        // `files`, and names such as "rt/client.go" become subdirectories.
        val bytes = files.associateWith { resource("/tracer/$kind/$it") ?: return null }

        // Only the contents are hashed, in list order, and not the file names. The same bytes
        // under another `kind` still get a separate directory because the kind is part of its
        // name.
        val digest = MessageDigest.getInstance("SHA-256")
        bytes.values.forEach(digest::update)
        // The first 12 hex characters (48 bits) give a name such as "go-" followed by 12 hex
        // digits.
        val version = HexFormat.of().formatHex(digest.digest()).take(12)

        val destination = home.resolve("$kind-$version")
        Files.createDirectories(destination)
        // Keeps other accounts on the machine from placing or rewriting the installed code: this
        // fails where another account owns either directory, and is skipped only where POSIX
        // permissions are not supported.
        for (directory in listOf(home, destination)) try {
            Files.setPosixFilePermissions(directory, PosixFilePermissions.fromString("rwx------"))
        } catch (_: UnsupportedOperationException) {
        }
        for ((file, content) in bytes) {
            val target = destination.resolve(file)
            // A file already at the target with the same contents counts as installed.
            if (Files.isRegularFile(target) && Files.readAllBytes(target).contentEquals(content)) continue
            Files.createDirectories(target.parent)
            // The temp file is created next to the target so the atomic move stays on one file
            // system. Readers see either no file or the whole file, never a partly written one.
            val staged = Files.createTempFile(target.parent, target.fileName.toString(), ".tmp")
            Files.write(staged, content)
            // ATOMIC_MOVE throws instead of falling back to a copy when the file system cannot
            // rename atomically.
            Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
        return destination
    }

    /**
     * Values are quoted but keys are not; the keys here are fixed names made of plain word
     * characters.
     */
    private fun prefix(env: Map<String, String>) =
        env.entries.joinToString(" ") { (key, value) -> "$key=${quote(value)}" }

    // Leaves plain shell words as they are and single-quotes anything else.
    private fun quote(value: String): String =
        if (value.all { it.isLetterOrDigit() || it in "/._-:=" }) value else "'${value.replace("'", "'\\''")}'"

    /**
     * Backslashes are escaped before quotes so the added escapes are not doubled, e.g. C:\a'b
     * becomes 'C:\\a\'b'.
     */
    private fun jsString(value: String) = "'${value.replace("\\", "\\\\").replace("'", "\\'")}'"

    companion object {
        private val VITE = listOf("index.mjs", "launch.mjs", "runtime.js")
        private val NODE = listOf("register.mjs", "core.cjs")
        private val JVM = listOf("wtfcode-agent.jar")
        private val PYTHON = listOf(
            "sitecustomize.py", "_wtfcode_trace.py", "_wtfcode_probe.py",
            "_wtfcode_sources.py", "_wtfcode_client.py", "_wtfcode_values.py",
        )
        private val GO = listOf(
            "main.go", "plan.go", "instrument.go", "values.go",
            "rt/calibrate.go", "rt/client.go", "rt/json.go", "rt/lanes.go",
            "rt/locate.go", "rt/probe.go", "rt/values.go",
        )
        private val LLDB = listOf("driver.py")

        /**
         * A shared temp location, which is why `install` narrows the permissions of it and of each
         * versioned directory.
         */
        fun defaultHome(): Path =
            Path.of(System.getProperty("java.io.tmpdir"), "wtfcode-tracer")

        /**
         * The leading "/" in the path makes the lookup start at the classpath root. An absent
         * resource gives null, and `use` closes the stream after the full read.
         */
        val CLASSPATH: (String) -> ByteArray? = { path ->
            RecorderArtifacts::class.java.getResourceAsStream(path)?.use { it.readBytes() }
        }
    }
}
