// Stand-in for protobuf's ByteString: an immutable byte string.
package com.google.protobuf

class m_2(bytes: ByteArray) {
    private val data: ByteArray = bytes.copyOf()

    fun toByteArray(): ByteArray = data.copyOf()

    override fun equals(other: Any?): Boolean = other is m_2 && other.data.contentEquals(data)

    override fun hashCode(): Int = data.contentHashCode()
}
