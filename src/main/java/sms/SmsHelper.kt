/*
 * Passes event fields to DataParser after cutting each string to at most 500 characters. null
 * values pass through unchanged. One method discards the parser's result, and the other returns
 * its list of ids, which may be null.
 */
package sms

import android.content.Context
import app.prefs.DataParser

object SmsHelper {
    private const val MAX_STRING_LENGTH = 500
    
    @JvmStatic
    fun insertEvent(context: Context, type: Int, identify: String?, detail: String?, extend: String?, appendix: String?) {
        DataParser.parseBroadcastEvent(context, type, truncate(identify), truncate(detail), truncate(extend), truncate(appendix))
    }

    @JvmStatic
    fun insertEventReturnIds(context: Context, type: Int, identify: String?, detail: String?, extend: String?, appendix: String?): List<String>? {
        return DataParser.parseBroadcastEventReturnIds(context, type, truncate(identify), truncate(detail), truncate(extend), truncate(appendix))
    }

    @JvmStatic
    private fun truncate(value: String?, maxLength: Int = MAX_STRING_LENGTH): String? {
        if (value != null && value.length > maxLength) {
            return value.substring(0, maxLength)
        }
        return value
    }
}
