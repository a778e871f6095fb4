/*
 * Sends security events to a content provider's call interface, using fixed method names on one
 * URI for insert, update, delete and callback. Each public method checks the permission with
 * checkCallingOrSelfPermission first and only logs and returns when it is missing. Exceptions from
 * the provider call are caught and logged, so callers never see a failure. Insert and update both
 * build their extras with toBundle, so the two send the same field layout. The list variants call
 * the single-event methods one by one, so one failing event does not stop the rest.
 */
package app.broadcast

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import app.event2.EventUtil
import app.risk.model.SecurityEvent

object FamilyGuardUtil {
    private const val TAG = "FamilyGuardUtil"
    private const val METHOD_DELETE_SECURITY_EVENT = "method_delete_security_event"
    private const val METHOD_HANDLE_EVENT_CALLBACK = "method_handle_event_callback"
    private const val METHOD_INSERT_SECURITY_EVENT = "method_insert_security_event"
    private const val METHOD_UPDATE_SECURITY_EVENT = "method_update_security_event"
    private const val KEY_LOCAL_ID = "localId"
    private const val KEY_OP_STATUS = "method_operation_status"
    private const val PROVIDER_URI = "content://com.oplus.familyguard.familyprovider/security_event"
    private const val REQUIRED_PERMISSION = "oplus.permission.OPLUS_COMPONENT_SAFE"

    @JvmStatic
    fun deleteSecurityEvents(context: Context, extras: Bundle) {
        // runCatching is inline, so the early return on a missing permission returns from
        // deleteSecurityEvents itself.
        runCatching {
            // ids may be null and is passed on unchanged under the key localIdList, not under the
            // KEY_LOCAL_ID key it was read from.
            val ids = extras.getStringArrayList(KEY_LOCAL_ID)
            Log.i(TAG, "[deleteSecurityEventsIntoFamilyGuard], ids size = ${ids?.size}")
            if (context.checkCallingOrSelfPermission(REQUIRED_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "get the permission failed")
                return
            }
            val uri = Uri.parse(PROVIDER_URI)
            // The URI string is also passed as the arg parameter of call, and the returned bundle
            // is ignored.
            context.contentResolver.call(uri, METHOD_DELETE_SECURITY_EVENT, uri.toString(), Bundle().apply {
                putStringArrayList("localIdList", ids)
            })
            Log.i(TAG, "[deleteSecurityEventsIntoFamilyGuard] finish")
        }.onFailure { e ->
            Log.e(TAG, "call provider delete exception: ${e.message}")
        }
    }

    /**
     * Nullable numeric fields become -1 when null (category, status, eventType, eventTime), while
     * string fields are stored as they are, nulls included.
     */
    private fun toBundle(event: SecurityEvent) = Bundle().apply {
        putInt("category", event.category ?: -1)
        putString("description", event.detail)
        // A NumberFormatException from the conversion also stores -1, the same as a null
        // eventTime.
        try {
            putLong("eventTime", event.eventTime?.toLong() ?: -1L)
        } catch (e: NumberFormatException) {
            putLong("eventTime", -1)
        }
        putString(KEY_LOCAL_ID, event.localId)
        // For events of type 6 the operation is derived from the low byte of extend
        putInt("operation", when (event.type) {
            // Example: if EventUtil.lowByte returns 0 or 2, operation is 1; any other value gives
            // 0. For any other type, extend is sent unchanged.
            6 -> when (EventUtil.lowByte(event.extend)) {
                0, 2 -> 1
                else -> 0
            }
            else -> event.extend
        })
        putInt("operatorIdentity", event.operateFrom)
        putString("source", event.from)
        putString("sourceName", event.fromName)
        putString("srcLocalId", event.srcLocalId)
        putInt("status", event.status ?: -1)
        putInt("eventType", event.type ?: -1)
    }

    fun insertSecurityEvents(context: Context, list: List<SecurityEvent>) {
        list.forEach { insertSecurityEvent(context, it) }
    }

    fun insertSecurityEvent(context: Context, event: SecurityEvent) {
        // Types above 8 are dropped before the permission check. A null type passes and is sent
        // with eventType -1.
        event.type?.let {
            if (it > 8) {
                Log.e(TAG, "[insertSecurityEventIntoFamilyGuard] event is not need to upload;type: ${event.type}")
                return
            }
        }
        try {
            if (context.checkCallingOrSelfPermission(REQUIRED_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "get the permission failed")
                return
            }
            val extras = toBundle(event)
            val uri = Uri.parse(PROVIDER_URI)
            Log.d(TAG, "prepare to send event: $event to $uri")
            // The provider may return null, and the status log then prints null.
            val result = context.contentResolver.call(uri, METHOD_INSERT_SECURITY_EVENT, uri.toString(), extras)
            Log.d(TAG, "call provider insert status: ${result?.getInt(KEY_OP_STATUS)}")
        } catch (e: Exception) {
            Log.e(TAG, "call provider insert exception: $e")
        }
    }

    fun handleEventCallback(context: Context, instructionId: String?, localId: String?, srcLocalId: String?, eventTime: Long, eventResult: Boolean = true) {
        try {
            if (context.checkCallingOrSelfPermission(REQUIRED_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "get the permission failed")
                return
            }
            val bundle = Bundle().apply {
                putString("instructionId", instructionId)
                putString("srcLocalId", srcLocalId)
                putBoolean("eventResult", eventResult)
                putLong("eventTime", eventTime)
                // When eventResult is false, the localId key is left out of the bundle entirely.
                // instructionId, srcLocalId and eventTime are always written.
                if (eventResult) {
                    putString(KEY_LOCAL_ID, localId)
                }
            }
            val uri = Uri.parse(PROVIDER_URI)
            context.contentResolver.call(uri, METHOD_HANDLE_EVENT_CALLBACK, uri.toString(), bundle)
        } catch (e: Exception) {
            Log.e(TAG, "call provider update exception: $e")
        }
    }

    /**
     * The permission is checked again for every event, and each event gets its own provider call.
     */
    fun updateSecurityEvents(context: Context, list: List<SecurityEvent>) {
        list.forEach { updateSecurityEvent(context, it) }
    }

    /**
     * Unlike insertSecurityEvent, no type filter applies here, so events of any type reach the
     * update method.
     */
    fun updateSecurityEvent(context: Context, event: SecurityEvent) {
        try {
            if (context.checkCallingOrSelfPermission(REQUIRED_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "get the permission failed")
                return
            }
            val extras = toBundle(event)
            val uri = Uri.parse(PROVIDER_URI)
            val result = context.contentResolver.call(uri, METHOD_UPDATE_SECURITY_EVENT, uri.toString(), extras)
            Log.d(TAG, "call provider update status: ${result?.getInt(KEY_OP_STATUS)}")
        } catch (e: Exception) {
            Log.e(TAG, "call provider update exception: $e")
        }
    }
}
