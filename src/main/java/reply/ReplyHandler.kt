package reply

/** Receives the reply to a channel call; kind says which call it answers. */
class ReplyHandler(val kind: Int) {
    var reply: Any? = null

    fun onReply(reply: Any?) {
        this.reply = reply
    }
}
