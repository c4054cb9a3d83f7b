package bridge

import java.util.concurrent.atomic.AtomicInteger

/** The client's connection to the backend: the network switch, the online state and both streams. */
class RemoteStore {
    var networkEnabled = true
    val onlineState = AtomicInteger()
    val watchStream = Stream()
    val writeStream = Stream()

    /** Enables the network and opens both streams. */
    fun start() {
        networkEnabled = true
        watchStream.open = true
        writeStream.open = true
    }

    fun stop() {
        watchStream.close()
        writeStream.close()
    }

    class Stream {
        var open = true

        fun close() {
            open = false
        }
    }
}
