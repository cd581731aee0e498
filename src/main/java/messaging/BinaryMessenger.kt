/*
 * Sends raw messages on named channels and registers a handler per channel, with an optional task
 * queue.
 */
package messaging

import io.flutter.plugin.common.TaskQueue
import java.nio.ByteBuffer

interface BinaryMessenger {
    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?)

    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

    fun setQueuedMessageHandler(channel: String, handler: BinaryMessageHandler?, taskQueue: TaskQueue)
}
