/*
 * On a date-change broadcast, re-registers the app-switch observer through AppSwitchManager off
 * the main thread; other actions and a null context are ignored.
 */
package com.oplus.securityguard.rennenia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.rennenia.AppSwitchManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class DateChangedReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "DateChangedReceiver"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d(TAG, "onReceive action=${intent?.action}")
        if (context == null) {
            return
        }
        if (intent?.action == Intent.ACTION_DATE_CHANGED) {
            // A fresh scope per broadcast on the Default dispatcher lets onReceive return at once;
            // nothing here ever cancels the launched coroutine.
            CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
                AppSwitchManager.registerAppSwitchObserver(context, true)
            }
        }
    }
}
