/*
 * Reports whether any service matches the intent, counting only services resolved with
 * MATCH_DEFAULT_ONLY; an empty result gives false.
 */
package app.broadcast

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object ServiceAvailability {
    @SuppressLint("QueryPermissionsNeeded")
    @JvmStatic
    fun hasMatchingService(context: Context, intent: Intent): Boolean {
        return !context.packageManager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()
    }
}
