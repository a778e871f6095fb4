/*
 * Changes data held by system content providers. addToBlackList inserts a number as a block-list
 * row and then broadcasts the change. setSendSmsPermission asks a permission provider to set a
 * package's SEND_SMS state. It tries one provider URI first and falls back to the other. Both
 * methods report failure by returning false after logging, not by throwing.
 */
package security

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import app.broadcast.BlacklistBroadcaster

object BlackListManager {
    private const val TAG = "SecurityBusyness_tag"
    private const val AUTHORITY = "com.coloros.provider.BlackListProvider"
    private val BLACK_LIST_URI = Uri.parse("content://$AUTHORITY")
    private val BLACK_LIST_ITEMS_URI = Uri.withAppendedPath(BLACK_LIST_URI, "bl_list")
    /**
     * Written as block_type in every row that addToBlackList inserts.
     */
    private const val BLOCK_TYPE_ALL = 3
    /**
     * Written as list_type in every row that addToBlackList inserts.
     */
    private const val LIST_TYPE_BLACK = 1
    /**
     * Fallback permission URI. It is used only when no unstable client for the URI below can be
     * acquired.
     */
    @JvmField
    val OPPO_PERMISSION_URI: Uri = Uri.parse("content://com.coloros.provider.PermissionProvider")
    /**
     * setSendSmsPermission tries this URI first, with an unstable client.
     */
    @JvmField
    val OPLUS_PERMISSION_URI: Uri = Uri.parse("content://com.oplusos.provider.PermissionProvider")

    @JvmStatic
    fun addToBlackList(context: Context, phoneNumber: String): Boolean {
        // The initial capacity matches the three columns put below.
        val values = ContentValues(3)
        values.put("number", phoneNumber)
        values.put("block_type", BLOCK_TYPE_ALL)
        values.put("list_type", LIST_TYPE_BLACK)
        // The broadcast is sent whenever insert does not throw, even if insert returns null. An
        // exception is logged and gives false.
        return try {
            context.contentResolver.insert(BLACK_LIST_ITEMS_URI, values)
            // The broadcast gets a one-element list holding just the inserted number.
            val phones = ArrayList<String>()
            phones.add(phoneNumber)
            BlacklistBroadcaster.sendBlacklistChange(context, phones, true)
            true
        } catch (exception: Exception) {
            Log.e(TAG, "insert to black list error: $exception")
            false
        }
    }

    @JvmStatic
    fun setSendSmsPermission(context: Context, packageName: String?, permissionValue: Int): Boolean {
        // Returns false at once when the context gives no content resolver.
        val contentResolver = context.contentResolver ?: return false
        val oplusClient = contentResolver.acquireUnstableContentProviderClient(OPLUS_PERMISSION_URI)
        val contentProviderClient = oplusClient ?: contentResolver.acquireContentProviderClient(OPPO_PERMISSION_URI)
        // The method name follows whichever provider supplied the client, so each provider
        // receives its own call name.
        val methodName = if (oplusClient == null) "setOppoPermission" else "setOplusPermission"
        return if (contentProviderClient != null) {
            try {
                val extras = Bundle()
                extras.putString("packageName", packageName)
                extras.putString("permission", "android.permission.SEND_SMS")
                extras.putInt("state", permissionValue)
                // The provider's result is ignored. true only means that the call did not throw.
                contentProviderClient.call(methodName, context.packageName, extras)
                true
            } catch (exception: Exception) {
                Log.w(TAG, "set send msg permission error: $exception")
                false
            } finally {
                // Runs on both the success and the exception path, so the acquired client is
                // always released.
                contentProviderClient.close()
            }
        } else {
            false
        }
    }
}
