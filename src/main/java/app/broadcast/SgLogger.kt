/*
 * Wraps android.util.Log and adds an SG. prefix to every tag. Only debug output is gated by a
 * flag. The flag starts as true and stays true until refreshDebugFlag runs, which sets it from two
 * boolean system properties and the SG log level.
 */
package app.broadcast

import android.os.Build
import android.util.Log
import app.compat.HiddenApiException
import app.compat.SystemPropertyReader
import com.oplus.wrapper.os.SystemProperties

object SgLogger {

    private const val DEFAULT_PROPERTY_VALUE: Boolean = false
    private const val TAG_PREFIX = "SG."

    // Whether debug logs are written; updated by refreshDebugFlag()
    private var debugEnabled: Boolean = true

    @JvmStatic
    fun debug(tag: String, msg: String) {
        if (debugEnabled) {
            Log.d(TAG_PREFIX + tag, msg)
        }
    }

    @JvmStatic
    fun error(tag: String, msg: String) {
        Log.e(TAG_PREFIX + tag, msg)
    }

    /**
     * Above API 33, the property is read through the wrapper SystemProperties. On older versions
     * it goes through SystemPropertyReader, and a HiddenApiException there gives the supplied
     * default.
     */
    private fun readBooleanProperty(key: String, default: Boolean): Boolean {
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            SystemProperties.getBoolean(key, default)
        } else {
            try {
                SystemPropertyReader.getBoolean(key, default)
            } catch (_: HiddenApiException) {
                default
            }
        }
    }

    @JvmStatic
    fun info(tag: String, msg: String) {
        Log.i(TAG_PREFIX + tag, msg)
    }

    @JvmStatic
    fun refreshDebugFlag() {
        // If any one of the three sources is true, debug logging is enabled; only all three false
        // disables it.
        debugEnabled = isPanicEnabled() || isAssertEnabled() || isSgLoggable()
    }

    private fun isSgLoggable(): Boolean {
        return Log.isLoggable("SG", Log.DEBUG)
    }

    private fun isPanicEnabled(): Boolean {
        return readBooleanProperty("persist.sys.assert.panic", DEFAULT_PROPERTY_VALUE)
    }

    private fun isAssertEnabled(): Boolean {
        return readBooleanProperty("persist.sys.assert.enable", DEFAULT_PROPERTY_VALUE)
    }

    @JvmStatic
    fun warn(tag: String, msg: String) {
        Log.w(TAG_PREFIX + tag, msg)
    }
}
