package outcomes

/** An error handed back over a channel. */
open class Outcome(val message: String?)

class FlutterError(val code: String, message: String?) : Outcome(message)
