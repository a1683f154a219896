/*
 * Reads the section names of a 64-bit Mach-O file, or of the host CPU's slice inside a fat file.
 * `sections` caches results per path under a stamp of modification time xor size, so a file is
 * parsed again only when that stamp changes, and `isGo` tests the result for Go's sections. `read`
 * finds the thin header through `fatOffset`, bounds-checks the command count and size, and walks
 * the load commands by their own lengths. A read or parse failure gives an empty set, and that
 * empty set is cached too.
 */
package com.altatix.tracer.adapter.macos

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap

object MachO {
    private const val MH_MAGIC_64 = 0xfeedfacf.toInt()
    private const val FAT_MAGIC = 0xcafebabe.toInt()
    private const val FAT_MAGIC_64 = 0xcafebabf.toInt()
    private const val LC_SEGMENT_64 = 0x19
    private const val CPU_ARM64 = 0x0100000c
    private const val CPU_X86_64 = 0x01000007

    /**
     * If the stamp can't be read (for example, a missing file), the result is empty and nothing is
     * cached. Past 512 entries the whole map is cleared before the new entry goes in.
     */
    fun sections(path: Path): Set<String> = runCatching { Files.getLastModifiedTime(path).toMillis() xor Files.size(path) }
        .getOrNull()
        ?.let { stamp ->
            cache[path.toString()]?.takeIf { it.first == stamp }?.second ?: runCatching { FileChannel.open(path, StandardOpenOption.READ).use(::read) }
                .getOrDefault(emptySet()).also {
                    if (cache.size > 512) cache.clear()
                    cache[path.toString()] = stamp to it
                }
        } ?: emptySet()

    // Go binaries carry a __gopclntab or __go_buildinfo section.
    fun isGo(path: Path): Boolean = sections(path).any { it == "__gopclntab" || it == "__go_buildinfo" }

    private fun read(channel: FileChannel): Set<String> {
        val magic = channel.int(0, ByteOrder.BIG_ENDIAN)
        val thin = when (magic) {
            // For a fat file, the chosen slice's file offset becomes the base of every later
            // header read. Thin files start at 0.
            FAT_MAGIC, FAT_MAGIC_64 -> fatOffset(channel, magic == FAT_MAGIC_64) ?: return emptySet()
            else -> 0L
        }
        if (channel.int(thin, ByteOrder.LITTLE_ENDIAN) != MH_MAGIC_64) return emptySet()
        val head = channel.buffer(thin, 32, ByteOrder.LITTLE_ENDIAN)
        // In the 32-byte mach_header_64, offset 16 holds the number of load commands and offset 20
        // their total size in bytes.
        val count = head.getInt(16)
        val size = head.getInt(20)
        if (count !in 0..4096 || size !in 0..4_000_000) return emptySet()
        val commands = channel.buffer(thin + 32, size, ByteOrder.LITTLE_ENDIAN)
        val names = HashSet<String>()
        var offset = 0
        repeat(count) {
            // Returns the names collected so far when a command header would run past the declared
            // size.
            if (offset + 8 > size) return names
            val command = commands.getInt(offset)
            val length = commands.getInt(offset + 4)
            // A length below 8 would never advance `offset`, so parsing stops there.
            if (length < 8 || offset + length > size) return names
            // A segment_command_64 is 72 bytes, with its section count at offset 64, and each
            // following section_64 is 80 bytes. For example, the second section of a command at
            // offset 200 starts at 200 + 72 + 80 = 352.
            if (command == LC_SEGMENT_64 && length >= 72) for (section in 0 until commands.getInt(offset + 64)) {
                val start = offset + 72 + section * 80
                if (start + 16 > offset + length) break
                names.add(commands.name(start))
            }
            offset += length
        }
        return names
    }

    private fun fatOffset(channel: FileChannel, wide: Boolean): Long? {
        val entries = channel.int(4, ByteOrder.BIG_ENDIAN)
        if (entries !in 1..16) return null
        // fat_arch entries are 20 bytes and fat_arch_64 entries are 32 bytes; both hold the CPU
        // type at 0 and the slice offset at 8.
        val stride = if (wide) 32 else 20
        val listing = channel.buffer(8, entries * stride, ByteOrder.BIG_ENDIAN)
        val wanted = if (System.getProperty("os.arch") == "aarch64") CPU_ARM64 else CPU_X86_64
        val slices = (0 until entries).map {
            listing.getInt(it * stride) to
                if (wide) listing.getLong(it * stride + 8) else listing.getInt(it * stride + 8).toLong()
        }
        // Falls back to the first slice when no slice matches the JVM's architecture.
        return (slices.firstOrNull { it.first == wanted } ?: slices.first()).second
    }

    /**
     * Section names are fixed 16-byte fields padded with NUL, so a 16-character name has no
     * terminator.
     */
    private fun ByteBuffer.name(start: Int): String = ByteArray(16) { get(start + it) }.toString(Charsets.US_ASCII).substringBefore('\u0000')

    private fun FileChannel.int(offset: Long, order: ByteOrder): Int = buffer(offset, 4, order).getInt(0)

    private fun FileChannel.buffer(offset: Long, size: Int, order: ByteOrder): ByteBuffer {
        val buffer = ByteBuffer.allocate(size).order(order)
        // Repeats positional reads until the buffer fills or end of file. A short file leaves a
        // shorter buffer, and absolute gets past its end throw, which `sections` turns into an
        // empty set.
        while (buffer.hasRemaining() && read(buffer, offset + buffer.position()) >= 0) Unit
        buffer.flip()
        return buffer.order(order)
    }

    // Per-path (mtime ^ size) stamp together with the parsed section names.
    private val cache = ConcurrentHashMap<String, Pair<Long, Set<String>>>()
}
