// Stand-in for Firestore's Assert helpers, enum ordinal lookup and EmojiCompat's metadata reader.
package util

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Assertions {
    /** Always throws the assertion error; the return type lets callers write `throw fail(...)`. */
    @JvmStatic
    fun fail(message: String): AssertionError = throw AssertionError("INTERNAL ASSERTION FAILED: $message")
}

object Ordinals {
    /** Unboxed enum values are 1-based. */
    @JvmStatic
    fun ordinal(value: Int): Int = value - 1
}

object Utils {
    @JvmStatic
    fun check(message: String, condition: Boolean) {
        if (!condition) throw Assertions.fail(message)
    }

    /** The "Emji" entry of an OpenType font's "meta" table, read-only; IOException when absent. */
    @JvmStatic
    fun readMetadata(buffer: ByteBuffer): Any? {
        val font = buffer.duplicate().order(ByteOrder.BIG_ENDIAN)
        val start = font.position()
        val tableCount = font.getShort(start + 4).toInt() and 0xFFFF
        var metaOffset = -1L
        for (i in 0 until tableCount) {
            val record = start + 12 + i * 16
            if (font.getInt(record) == tag("meta")) {
                metaOffset = font.getInt(record + 8).toLong() and 0xFFFFFFFFL
                break
            }
        }
        if (metaOffset < 0) throw IOException("Cannot read metadata.")
        val meta = start + metaOffset.toInt()
        val mapCount = font.getInt(meta + 12)
        for (i in 0 until mapCount) {
            val map = meta + 16 + i * 12
            if (font.getInt(map) == tag("Emji")) {
                val offset = font.getInt(map + 4)
                val length = font.getInt(map + 8)
                font.position(meta + offset)
                font.limit(meta + offset + length)
                return font.slice().asReadOnlyBuffer()
            }
        }
        throw IOException("Cannot read metadata.")
    }

    private fun tag(name: String): Int =
        name.fold(0) { acc, c -> (acc shl 8) or (c.code and 0xFF) }
}
