package text

import android.graphics.Typeface
import android.widget.TextView

/** Receives a loaded typeface and applies it to its view. */
class TypefaceTarget(private val view: TextView) {
    fun onTypeface(typeface: Typeface) {
        view.typeface = typeface
    }

    companion object {
        /** The step taken before typefaces are loaded; nothing needs preparing here. */
        fun prepare() {}
    }
}
