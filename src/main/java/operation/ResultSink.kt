/*
 * Receives a result value, or a callback name with an argument map.
 */
package operation

import java.io.Serializable

interface ResultSink {
    fun setValue(serializable: Serializable)

    fun putArguments(callback: String, register: HashMap<*, *>)
}
