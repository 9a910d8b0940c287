/*
 * Formats its message with String.format and logs it at debug level under one tag.
 */
package loader

import android.util.Log

class DebugLogger {
    fun log(format: String, vararg args: Any?) {
        Log.d("DebugLogger", String.format(format, *args))
    }
}
