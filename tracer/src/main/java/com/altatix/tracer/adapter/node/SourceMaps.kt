/*
 * Resolves a position in generated JavaScript to its original source file and one-based line by
 * reading a version 3 source map. original looks up or loads the parsed map in an LRU cache, picks
 * the mapped segment at or before the requested column, and translates that segment's source index
 * and line. Local scripts go through load, parse and source, which resolve names against the map's
 * directory. http and https scripts go through loadUrl and urlSource, using the injected fetch
 * function. Both paths share decode, which turns the mappings string into flat integer segments.
 */
package com.altatix.tracer.adapter.node

import com.altatix.client.Json
import com.altatix.jackson.mapElements
import tools.jackson.databind.JsonNode
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64

/**
 * Maps generated script locations back to the original file and line through source maps,
 * read from disk or fetched for URL scripts. Parsed maps are cached, and a script without a
 * usable map yields null.
 */
class SourceMaps(private val maxScripts: Int = 256, private val maxBytes: Long = 32L shl 20,
                 private val fetch: (URI) -> String? = { null }) {
    // Access-ordered, so each lookup refreshes an entry; once more than maxScripts entries are
    // held, the least recently used one is dropped.
    private val cache = object : LinkedHashMap<String, Parsed?>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Parsed?>?) = size > maxScripts
    }

    data class Original(val file: String, val line: Int)

    // Synchronized because even a read reorders the access-ordered cache; the lock is held while
    // loading, so a slow fetch blocks other callers.
    @Synchronized
    fun original(script: String, line: Int, column: Int?): Original? {
        /**
         * getOrPut treats a stored null as absent, so a script without a usable map is loaded
         * again on every call; any exception while loading, including a bad mappings character,
         * becomes null.
         */
        val decoded = cache.getOrPut(script) {
            runCatching { if (isUrl(script)) loadUrl(URI(script)) else load(Path.of(script)) }.getOrNull()
        } ?: return null
        /**
         * The line indexes the decoded lines directly, so it is zero-based, while the returned
         * line is one-based.
         */
        val segments = decoded.lines.getOrNull(line) ?: return null
        var best = -1
        var first = -1
        var i = 0
        /**
         * Picks the last mapped segment whose generated column is at or before column, relying on
         * columns rising within a line; e.g. mapped columns 4, 10 and 20 with column 12 choose the
         * segment at 10. With no column, or a column before every mapped segment such as 2, the
         * loop stops at the first mapped segment, which is then used.
         */
        while (i <= segments.lastIndex) {
            if (segments[i + 1] >= 0) {
                if (first < 0) first = i
                if (column != null && segments[i] <= column) best = i else break
            }
            i += 4
        }
        /**
         * Null when the line holds no mapped segment at all.
         */
        val at = if (best >= 0) best else first.takeIf { it >= 0 } ?: return null
        val file = decoded.sources.getOrNull(segments[at + 1]) ?: return null
        return Original(file, segments[at + 2] + 1)
    }

    // Source names, and per generated line its segments as groups of four ints:
    // generated column, source index, source line, source column (-1 when unmapped).
    private class Parsed(val sources: List<String>, val lines: List<IntArray>)

    private fun loadUrl(script: URI): Parsed? {
        val body = fetch(script) ?: return null
        /**
         * Compares the character count against the byte limit.
         */
        if (body.length > maxBytes) return null
        val json: String
        val base: URI
        /**
         * The last sourceMappingURL comment wins; unlike local scripts there is no sibling .map
         * fallback, so a script without the comment has no map.
         */
        val reference = REFERENCE.findAll(body).lastOrNull()?.groupValues?.get(1) ?: return null
        /**
         * An inline map resolves its sources against the script's URL; a separate map is resolved
         * relative to the script, and its sources relative to the map.
         */
        if (reference.startsWith("data:")) { json = decodeData(reference); base = script }
        else {
            val map = script.resolve(reference)
            json = fetch(map) ?: return null
            if (json.length > maxBytes) return null
            base = map
        }
        val tree = Json.mapper.readTree(json)
        /**
         * Only version 3 maps are accepted, and index maps with sections are rejected.
         */
        if (tree.get("version")?.asInt() != 3 || tree.has("sections")) return null
        val root = tree.get("sourceRoot")?.asString() ?: ""
        val sources = tree.get("sources")?.mapElements { urlSource(root, it.asString(), base) } ?: return null
        return Parsed(sources, decode(tree.get("mappings")?.asString() ?: ""))
    }

    private fun urlSource(root: String, name: String, base: URI): String {
        // sourceRoot is prepended only to relative names without a scheme; e.g. root "src/" and
        // name "a.ts" give "src/a.ts".
        val combined = if (root.isNotEmpty() && !name.startsWith("/") && !name.contains("://")) "${root.trimEnd('/')}/$name" else name
        return when {
            combined.startsWith("file://") -> Path.of(URI(combined)).normalize().toString()
            combined.startsWith("webpack://") -> combined.removePrefix("webpack://").substringAfter('/').removePrefix("./")
            // An absolute path is kept as a local file only when it exists on disk; otherwise it
            // is treated as a URL path.
            combined.startsWith("/") && Files.exists(Path.of(combined)) -> Path.of(combined).normalize().toString()
            else -> runCatching { base.resolve(combined.replace(" ", "%20")) }.getOrNull()?.let { urlPath(it) } ?: combined
        }
    }

    private fun decodeData(reference: String): String {
        val body = reference.substringAfter(',')
        // The media type before the first comma decides between base64 and percent-decoding.
        return if (reference.substringBefore(',').endsWith(";base64")) String(Base64.getDecoder().decode(body), Charsets.UTF_8)
               else URLDecoder.decode(body, Charsets.UTF_8)
    }

    private fun load(script: Path): Parsed? {
        if (!Files.isRegularFile(script) || Files.size(script) > maxBytes) return null
        val reference = REFERENCE.findAll(Files.readString(script)).lastOrNull()?.groupValues?.get(1)
        val json: String
        val base: Path
        when {
            reference?.startsWith("data:") == true -> { json = decodeData(reference); base = script.parent }
            reference != null -> {
                // The reference is percent-decoded before it is taken as a path beside the script.
                val map = script.resolveSibling(URLDecoder.decode(reference, Charsets.UTF_8)).normalize()
                if (!Files.isRegularFile(map) || Files.size(map) > maxBytes) return null
                json = Files.readString(map); base = map.parent
            }
            else -> {
                // Without a sourceMappingURL comment, the script's file name plus ".map" in the
                // same directory is tried.
                val map = script.resolveSibling("${script.fileName}.map")
                if (!Files.isRegularFile(map) || Files.size(map) > maxBytes) return null
                json = Files.readString(map); base = map.parent
            }
        }
        // A JSON parse error propagates here and becomes null in original.
        return parse(Json.mapper.readTree(json), base)
    }

    private fun parse(map: JsonNode, base: Path): Parsed? {
        if (map.get("version")?.asInt() != 3 || map.has("sections")) return null
        val root = map.get("sourceRoot")?.asString() ?: ""
        val sources = map.get("sources")?.mapElements { source(root, it.asString(), base) } ?: return null
        return Parsed(sources, decode(map.get("mappings")?.asString() ?: ""))
    }

    // Local names resolve against the map's directory; an absolute name stays as it is, because
    // Path.resolve returns an absolute argument unchanged.
    private fun source(root: String, name: String, base: Path): String {
        val combined = if (root.isNotEmpty() && !name.startsWith("/") && !name.contains("://")) "${root.trimEnd('/')}/$name" else name
        return when {
            combined.startsWith("file://") -> Path.of(URI(combined)).normalize().toString()
            combined.startsWith("webpack://") -> combined.removePrefix("webpack://").substringAfter('/').removePrefix("./")
            // Other URL schemes are kept as written.
            combined.contains("://") -> combined
            else -> base.resolve(combined).normalize().toString()
        }
    }

    companion object {
        /**
         * Accepts both the "//#" and "//@" forms and captures the URL up to whitespace.
         */
        private val REFERENCE = Regex("""//[#@]\s*sourceMappingURL=(\S+)\s*""")
        private const val BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
        /**
         * Maps a character code to its base64 value, or -1 for characters outside the alphabet.
         */
        private val DIGITS = IntArray(128) { -1 }.also { t -> BASE64.forEachIndexed { i, c -> t[c.code] = i } }

        fun isUrl(script: String) = script.startsWith("http://") || script.startsWith("https://")

        /** The path of a URL without its leading slash, with a "/@fs" prefix kept as an absolute path. */
        fun urlPath(url: URI): String? {
            val path = url.path ?: return null
            return when {
                // An empty or root path yields null, so urlSource keeps the unresolved name.
                path.isEmpty() || path == "/" -> null
                path.startsWith("/@fs/") -> path.removePrefix("/@fs")
                else -> path.removePrefix("/")
            }
        }

        /** Each line's mappings, flattened to groups of four ints, with -1 for segments without a source. */
        internal fun decode(mappings: String): List<IntArray> {
            val lines = ArrayList<IntArray>()
            // Source index, line and column are deltas that carry across lines, while the
            // generated column restarts at zero on each line.
            var source = 0; var sourceLine = 0; var sourceColumn = 0
            val fields = IntArray(5)
            for (group in mappings.split(';')) {
                val body = ArrayList<Int>()
                var column = 0
                // An empty group still adds an empty array, keeping list positions aligned with
                // generated lines.
                if (group.isNotEmpty()) for (word in group.split(',')) {
                    if (word.isEmpty()) continue
                    var n = 0; var value = 0; var shift = 0
                    for (c in word) {
                        val digit = DIGITS.getOrElse(c.code) { -1 }
                        require(digit >= 0) { "Bad source map character $c" }
                        // Base64 VLQ: each digit adds five bits, lowest first, and bit 32 marks
                        // that more digits follow; the finished value's lowest bit is the sign.
                        // E.g. "C" is 2, giving +1; "D" is 3, giving -1; "gB" is 0 with
                        // continuation, then 1 shifted by five, so 32, giving +16.
                        value += (digit and 31) shl shift
                        if (digit and 32 != 0) shift += 5 else {
                            // Only the first five fields are stored; the fifth, a name index, is
                            // never read.
                            if (n < 5) fields[n] = if (value and 1 == 1) -(value ushr 1) else (value ushr 1)
                            n++; value = 0; shift = 0
                        }
                    }
                    column += fields[0]
                    // Segments with four or five fields are mapped; a segment with one, two or
                    // three fields keeps only its column, with -1 for the rest.
                    if (n >= 4) {
                        source += fields[1]; sourceLine += fields[2]; sourceColumn += fields[3]
                        body.addAll(listOf(column, source, sourceLine, sourceColumn))
                    } else body.addAll(listOf(column, -1, -1, -1))
                }
                lines.add(body.toIntArray())
            }
            return lines
        }
    }
}
