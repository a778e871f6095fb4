/*
 * Counts dismissals of the foreground service's notification, which uses this receiver as its
 * delete intent. Each dismissal stores both a record and an incremented count through
 * FrequencyLimitManager.
 */
package com.oplus.securityguard.rennenia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.rennenia.FrequencyLimitManager
import app.broadcast.SgLogger
import app.broadcast.VolumeEnvironment

class NotificationIgnoreReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "NotificationIgnoreReceiver"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        SgLogger.debug(TAG, "onReceive action=${intent?.action}")
        // Both updates are skipped while the user is still locked, so a dismissal before unlock is
        // never counted.
        if(!VolumeEnvironment.isUserUnlocked(context)){
            SgLogger.error(TAG, "[NotificationIgnoreReceiver] user is no unlock")
            return
        }
        context?.let {
            FrequencyLimitManager.recordNotificationIgnored(it)
            FrequencyLimitManager.incrementNotificationIgnoredCount(it)
        }
    }


}
