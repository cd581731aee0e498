package messaging

import app.healthsync.HealthRecordBridge
import java.nio.ByteBuffer

/**
 * Decodes a binary reply with the channel bridge's codec and hands it to [callback].
 */
class ReplyHandler(private val bridge: HealthRecordBridge, @JvmField val kind: Int, private val callback: Reply) : BinaryReply {
    /**
     * third must hold the same codec as the sending side, or the cast throws.
     */
    override fun reply(reply: ByteBuffer?) {
        callback.reply((bridge.third as MessageCodec).decodeMessage(reply))
    }
}
