/*
 * Handles one raw message and answers through the given reply.
 */
package messaging

import java.nio.ByteBuffer

fun interface BinaryMessageHandler {
    fun onMessage(message: ByteBuffer?, reply: BinaryReply)
}
