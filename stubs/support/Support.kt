// Stand-in for small androidx/Guava support helpers (singleton lists, trace section names).
package support

import java.util.Collections

object Lists {
    @JvmStatic
    fun singletonOf(item: Any?): List<Any?> = Collections.singletonList(item)
}

object TraceNames {
    private const val MAX_SECTION_NAME_LENGTH = 127

    @JvmStatic
    fun sectionName(label: String): String = label.take(MAX_SECTION_NAME_LENGTH)
}
