package store

/** Holds the event sink that a subscriber set. */
class EventRouter {
    val holder = SinkHolder()

    class SinkHolder {
        var sink: Any? = null
    }
}

/** An event pushed to a subscriber. */
class EventData(val value: Any?)

/** Listens to query results. */
fun interface QueryListener {
    fun onEvent(value: Any?, error: FirestoreException?)
}

enum class ErrorCode { CANCELLED, FAILED_PRECONDITION }

class FirestoreException(message: String, val code: ErrorCode) : Exception(message)
