/*
 * Builds event maps and hands each one, with an event name and a fixed app id string, to i_2.m.
 * The typed helpers fill either event_type and event_option or type and start_type, and all of
 * them reach the same sendEvent path. uploadInsertEventInfo does its upload on an IO coroutine
 * rather than on the caller's thread.
 */
package app.broadcast

import android.content.Context
import android.util.Log

import java.util.HashMap

import d2.i_2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object DcsUploader {
    @JvmStatic
    fun upload(context: Context?, eventName: String?, eventValue: Map<String, String>?) {
        sendEvent(
            context, eventName,
            eventValue
        )
    }

    @JvmStatic
    fun uploadDealGuarderEvent(context: Context, type: String, option: String) {
        val map = HashMap<String, String>()
        map["event_type"] = type
        map["event_option"] = option
        sendEvent(
            context, "sg_event_deal_guarder",
            map
        )
    }

    @JvmStatic
    fun uploadSelfEvent(context: Context, type: String, option: String) {
        val map = HashMap<String, String>()
        map["event_type"] = type
        map["event_option"] = option
        sendEvent(
            context, "sg_event_deal_self",
            map
        )
    }

    @JvmStatic
    fun uploadInsertEventInfo(context: Context, type: Int) {
        // A negative type is dropped with no upload and no log.
        if (type < 0) return

        // This is fetched on the calling thread before the launch, so its value is fixed at call
        // time and also appears in the failure log.
        val startType = RetryThrottle.takeStartType()
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val map = HashMap<String, String>()
                map["type"] = type.toString()
                map["start_type"] = startType.toString()
                upload(context, "insert_event_info", map)
            } catch (e: Throwable) {
                Log.e("DcsUploadUtil", "uploadInsertEventInfo failed, type=$type startType=$startType", e)
            }
        }
    }

    private fun sendEvent(
        context: Context?,
        eventName: String?,
        eventValue: Map<String, String>?
    ) {
        eventValue?.let {
            Log.i("DcsUploadUtil", "map: $eventValue")
        }
        i_2.m(
            context,
            "YOUR_APP_ID",
            eventName,
            eventValue
        )
    }
}
