package sms

import android.content.Context
import app.prefs.DataParser

object SmsHelper {
    /**
     * Every string argument is capped at this length before it reaches DataParser.
     */
    private const val MAX_STRING_LENGTH = 500
    
    @JvmStatic
    fun sendMessage(context: Context, type: Int, from: String?, to: String?, args: String?, extra1: String?) {
        DataParser.parseBroadcastEvent(context, type, truncate(from), truncate(to), truncate(args), truncate(extra1))
    }

    @JvmStatic
    fun queryMessages(context: Context, type: Int, x1: String?, x2: String?, x3: String?, x4: String?): List<String>? {
        return DataParser.parseBroadcastEventReturnIds(context, type, truncate(x1), truncate(x2), truncate(x3), truncate(x4))
    }

    /**
     * A 600-character value keeps characters 0 to 499. Null and shorter values pass through
     * unchanged.
     */
    @JvmStatic
    private fun truncate(value: String?, maxLength: Int = MAX_STRING_LENGTH): String? {
        if (value != null && value.length > maxLength) {
            return value.substring(0, maxLength)
        }
        return value
    }
}
