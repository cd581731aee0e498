/*
 * Receives one decoded reply value, which may be null.
 */
package messaging

fun interface Reply {
    fun reply(reply: Any?)
}
