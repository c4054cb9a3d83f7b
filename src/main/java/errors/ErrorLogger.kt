/*
 * Turns a failure message into an IllegalArgumentException thrown at the caller.
 */
package errors

object ErrorLogger {
    fun fail(message: String) {
        throw IllegalArgumentException(message)
    }
}
