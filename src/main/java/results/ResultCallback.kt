package results

/** The value handed back to a Dart call. */
class ResultValue(val value: Any?)

/** The result sink of a channel call: hands each result or error on to the call's reply. */
class ResultCallback<T>(private val reply: (Any?) -> Unit) {
    fun onResult(value: ResultValue) = reply(value)

    fun deliver(value: T) = reply(value)

    fun deliver(error: outcomes.Outcome) = reply(error)
}
