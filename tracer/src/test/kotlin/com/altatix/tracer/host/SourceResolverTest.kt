/*
 * Checks which project file SourceResolver picks from a frame's file and owner, and that a changed
 * file list is noticed. The resolver reads root and files through lambdas on every call, so
 * reassigning files takes effect without building a new resolver.
 */
package com.altatix.tracer.host

import com.altatix.tracer.protocol.Frame
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class SourceResolverTest {
    private val root = Files.createTempDirectory("resolver").toRealPath()
    private var files = listOf("src/main/java/a/Util.java", "src/main/java/b/Util.java", "src/main/java/a/Main.java", "web/src/app.ts")
    private val resolver = SourceResolver({ root }, { files })

    private fun resolve(file: String?, owner: String? = null) = resolver.resolve(Frame("f", owner, file))

    @Test
    fun `frames resolve by path, class, suffix or a unique name, and nothing else`() {
        assertEquals(Resolved("web/src/app.ts", "path"), resolve("$root/web/src/app.ts"))
        // The nested-class part after $ is dropped, so b.Util picks b/Util.java out of the two
        // Util.java files.
        assertEquals(Resolved("src/main/java/b/Util.java", "class"), resolve("Util.java", "b.Util\$Inner"))
        assertEquals(Resolved("web/src/app.ts", "suffix"), resolve("src/app.ts"))
        assertEquals(Resolved("src/main/java/a/Main.java", "name"), resolve("Main.java", "other.Main"))
        // There are two Util.java files and no c package, so neither class nor name can pick one.
        assertEquals(Resolved.NONE, resolve("Util.java", "c.Util"))
        // An absolute path outside the root does not fall back to a suffix match, even though its
        // end matches.
        assertEquals(Resolved.NONE, resolve("/elsewhere/web/src/app.ts"))
        assertEquals(Resolved.NONE, resolve(null))
    }

    @Test
    fun `a new file list changes the generation and what resolves`() {
        val before = resolver.generation()
        files = files + "src/main/java/c/Util.java"
        assertNotEquals(before, resolver.generation())
        assertEquals(Resolved("src/main/java/c/Util.java", "class"), resolve("Util.java", "c.Util"))
    }
}
