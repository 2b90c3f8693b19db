// Stand-in for androidx.core's TypefaceCompat.createFromFontInfo.
package typeface

import android.content.Context
import android.graphics.Typeface
import emoji.FontMetadataLoader
import java.io.File

open class TypefaceFactory {
    open fun createFromFontInfo(context: Context, fonts: Array<out Any?>, style: Int): Typeface? {
        // Uses the first font with result 0; androidx picks the closest weight and italic match.
        val font = fonts.filterIsInstance<FontMetadataLoader.FontInfo>().firstOrNull { it.resultCode == 0 }
            ?: return null
        val file = File.createTempFile("font", ".ttf", context.cacheDir)
        return try {
            val input = context.contentResolver.openInputStream(font.uri) ?: return null
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
            Typeface.create(Typeface.createFromFile(file), style)
        } catch (e: Exception) {
            null
        } finally {
            file.delete()
        }
    }

    companion object {
        @JvmField
        val impl: TypefaceFactory = TypefaceFactory()
    }
}
