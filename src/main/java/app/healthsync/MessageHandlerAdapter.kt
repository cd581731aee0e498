package app.healthsync

import java.nio.ByteBuffer
import messaging.BinaryMessageHandler
import messaging.BinaryReply
import messaging.MessageCodec
import messaging.MessageHandler

/**
 * Decodes a binary message with the channel bridge's codec for [handler] and encodes its answer
 * back into the binary reply.
 */
class MessageHandlerAdapter(private val bridge: HealthRecordBridge, @JvmField val kind: Int, private val handler: MessageHandler) : BinaryMessageHandler {
    override fun onMessage(message: ByteBuffer?, reply: BinaryReply) {
        // The bridge's third slot must hold the codec, or every message fails the cast.
        val codec = bridge.third as MessageCodec
        // The answer is encoded with the same codec that decoded the message.
        handler.onMessage(codec.decodeMessage(message)) { reply.reply(codec.encodeMessage(it)) }
    }
}
