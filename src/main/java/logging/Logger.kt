package logging

import android.util.Log

/** Logs through android.util.Log; an instance carries the tag of the class that logs. */
class Logger(val tag: String) {
    companion object {
        /** Level 0 logs at debug, any other level as a warning. */
        fun log(level: Int, tag: String, format: String, vararg args: Any?) {
            Log.println(if (level == 0) Log.DEBUG else Log.WARN, tag, String.format(format, *args))
        }
    }
}
