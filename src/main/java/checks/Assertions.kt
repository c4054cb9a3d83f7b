package checks

object Assertions {
    /** Throws IllegalStateException with the message when the condition is false. */
    fun checkTrue(message: String, condition: Boolean) = check(condition) { message }
}
