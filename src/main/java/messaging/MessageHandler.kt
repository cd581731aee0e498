/*
 * Handles one decoded message and answers through the reply.
 */
package messaging

fun interface MessageHandler {
    fun onMessage(message: Any?, reply: Reply)
}
