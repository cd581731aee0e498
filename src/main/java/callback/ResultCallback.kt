/*
 * Receives one outcome, either an error message with details or a result.
 */
package callback

import java.io.Serializable

interface ResultCallback {
    fun error(message: String?, details: HashMap<*, *>?)

    fun success(result: Serializable?)
}
