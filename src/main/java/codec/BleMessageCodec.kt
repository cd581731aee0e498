/*
 * Encodes a message with Java object serialization into a wrapped byte array and decodes it by
 * reading one object back, so every value sent must be Serializable.
 */
package codec

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.ByteBuffer
import messaging.MessageCodec

/**
 * Carries BLE messages over a channel with Java serialization; null stays null.
 */
class BleMessageCodec<T> : MessageCodec {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) {
            return null
        }
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(message) }
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) {
            return null
        }
        // Takes only the bytes from the buffer's position to its limit, and the get call moves the
        // position past them.
        val bytes = ByteArray(message.remaining())
        message.get(bytes)
        return ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
    }
}
