// Stand-in for the Flutter engine: an in-memory binary messenger that keeps one handler per
// channel and hands each message to it.
package embedding

import io.flutter.plugin.common.TaskQueue
import java.nio.ByteBuffer
import messaging.BinaryMessageHandler
import messaging.BinaryMessenger
import messaging.BinaryReply

class EngineHandle : BinaryMessenger {
    private val handlers = HashMap<String, BinaryMessageHandler>()

    /**
     * The channel's handler answers through [callback]; with no handler the answer is null.
     */
    override fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?) {
        val handler = handlers[channel]
        if (handler == null) {
            callback?.reply(null)
            return
        }
        handler.onMessage(message) { callback?.reply(it) }
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun setQueuedMessageHandler(channel: String, handler: BinaryMessageHandler?, taskQueue: TaskQueue) {
        // The task queue is ignored, so the handler runs on the caller's thread rather than on
        // that queue.
        setMessageHandler(channel, handler)
    }
}
