/*
 * Turns risk-event fields into reporting values: a category code, a localized display name, a
 * numeric event value and a request id. parseEventValue chooses how to read extend based on the
 * risk type. For type 6 it calls parseRiskType, which packs a category and a sanitized type into
 * one int through encodeRiskType when appendix JSON is present. lowByte recovers the type from
 * such a packed value. Parse failures other than JSON errors surface as NumberFormatException from
 * toInt.
 */
package app.event2

import android.content.Context

import com.coloros.securityguard.R

import org.json.JSONException
import org.json.JSONObject

import app.broadcast.CommonUtil
import app.risk.model.SecurityEvent

object EventUtil {
    /**
     * Bit 15, which is set on every value encodeRiskType returns.
     */
    private const val ENCODED_VALUE_PREFIX = 0x8000
    /**
     * The category starts at bit 8, above the low byte that holds the type.
     */
    private const val ENCODED_RISK_TYPE_SHIFT = 8
    /**
     * Returned by sanitizeRiskType for every type outside its list.
     */
    private const val RISK_TYPE_UNKNOWN = 0x7F

    @JvmStatic
    fun getEventCategory(
        context: Context?,
        riskType: Int,
        riskPayload: String?
    ): Int {
        // Types 1, 4, 6, 7, 10 and 11 map to 2, and every other type maps to 0.
        return when (riskType) {
            1, 4, 6, 7, 10, 11 -> 2

            else -> 0
        }
    }

    @JvmStatic
    fun getEventName(
        context: Context?,
        riskType: Int?,
        riskPayload: String?
    ): String {
        var eventName = ""
        // A null context, a null riskType, or a type with no branch (such as 12) returns the empty
        // string.
        if (context == null) {
            return eventName
        }
        if (riskType == 4) {
            eventName = context.resources
                .getString(R.string.event_name_msg)
        } else if (riskType == 5) {
            eventName = context.resources.getString(R.string.event_name_msgcheat)
        } else if (riskType == 0) {
            eventName = context.resources
                .getString(R.string.event_name_virus)
        } else if (riskType == 1) {
            eventName = context.resources
                .getString(R.string.event_name_install)
        } else if (riskType == 2) {
            eventName = context.resources
                .getString(R.string.event_name_call)
        } else if (riskType == 3) {
            eventName = context.resources
                .getString(R.string.event_name_answer)
        } else if (riskType == 6) {
            eventName = context.resources.getString(R.string.event_name_pay)
        } else if (riskType == 7) {
            eventName = context.resources
                .getString(R.string.event_name_intercept)
        } else if (riskType == 8) {
            eventName = context.resources.getString(R.string.event_name_msgcost)
        } else if (riskType == 10) {
            eventName = context.resources.getString(R.string.event_name_msg_open_malicious_url)
        } else if (riskType == 11) {
            eventName = context.resources.getString(R.string.event_name_browser_open_malicious_url_block)
        } else if (riskType == 9) {
            // For types 9 and 15, a payload of "1" picks the first string, and any other number or
            // a null payload picks the second. Non-numeric text throws NumberFormatException.
            eventName = if (riskPayload != null && riskPayload.toInt() == 1) {
                context.resources.getString(R.string.event_name_harassment_msg)
            } else {
                context.resources.getString(R.string.event_name_harassment_telephone)
            }
        } else if (riskType == 15) {
            eventName = if (riskPayload != null && riskPayload.toInt() == 1) {
                context.resources.getString(R.string.event_name_answer)
            } else {
                context.resources.getString(R.string.event_name_harassment_receive_msg)
            }
        }
        return eventName
    }

    // Puts the category into the high byte and flags the value as encoded
    @JvmStatic
    fun encodeRiskType(riskCategory: Int, riskType: Int): Int {
        // Example: category 3 and type 4 give (3 shl 8) or 0x8000 or 4 = 0x8304, and lowByte then
        // returns 4. A category of 0x80 or more, or a type above 0xFF, overlaps the other fields,
        // so the low byte no longer holds only the type.
        return (riskCategory shl ENCODED_RISK_TYPE_SHIFT) or
            ENCODED_VALUE_PREFIX or
            riskType
    }

    @JvmStatic
    fun lowByte(value: Int): Int {
        return value and 0xFF
    }

    private fun sanitizeRiskType(riskType: Int): Int {
        return when (riskType) {
            // Only these eight codes pass through unchanged. Anything else, such as 99, becomes
            // 0x7F, so the result always fits in the low byte.
            0, 1, 3, 4, 20, 30, 40, 50 -> riskType

            else -> RISK_TYPE_UNKNOWN
        }
    }

    @JvmStatic
    fun buildRequestId(context: Context): String {
        // Math.random is in [0, 1), so the factor is in [1, 10) and the suffix is always 1000 to
        // 9999. For example, 0.5 gives 5.5 and then 5500.
        val randomSuffix = (1000 * (Math.random() * 9 + 1)).toInt()
        // The three parts are joined with no separator, and a null vaid adds the text "null".
        return CommonUtil.getVaid(context) + SecurityEvent.currentTimestamp() + randomSuffix
    }

    @JvmStatic
    fun parseEventValue(riskType: Int, extend: String?, appendix: String?): Int {
        // -1 means no value: an unmatched type or a null extend. Non-numeric text makes toInt
        // throw, and that is not caught here.
        var eventValue = -1
        // Only type 8 also treats empty or "null" text as no value. The other numeric types pass
        // such text straight to toInt.
        if (riskType == 8 && extend != null && !CommonUtil.isNullString(extend)) {
            eventValue = extend.toInt()
        } else if (riskType == 10 && extend != null) {
            eventValue = extend.toInt()
        } else if (riskType == 11 && extend != null) {
            eventValue = extend.toInt()
        } else if (riskType == 9 && extend != null) {
            eventValue = extend.toInt()
        } else if (riskType == 15 && extend != null) {
            eventValue = extend.toInt()
        } else if (riskType == 6) {
            eventValue = parseRiskType(extend, appendix)
        }
        return eventValue
    }

    @JvmStatic
    fun parseRiskType(extend: String?, appendix: String?): Int {
        // Example: extend "99" with appendix {"riskType":2} gives sanitized type 0x7F and the
        // result 0x827F. With a null appendix, the same extend returns 99.
        val eventValue = if (extend != null) {
            // Empty or "null" extend text returns -1 before any parsing.
            if (CommonUtil.isNullString(extend)) {
                return -1
            }
            try {
                // Without JSON the raw number comes back unencoded. With JSON, its "riskType"
                // field becomes the category and extend the sanitized low byte.
                if (appendix == null) {
                    extend.toInt()
                } else {
                    val json = JSONObject(appendix)
                    val riskCategory = json.getInt("riskType")
                    val riskType = sanitizeRiskType(extend.toInt())
                    encodeRiskType(riskCategory, riskType)
                }
            } catch (ignored: JSONException) {
                return -1
            }
        } else {
            -1
        }
        return eventValue
    }
}
