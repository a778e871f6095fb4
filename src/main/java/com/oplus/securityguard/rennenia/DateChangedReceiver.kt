package com.oplus.securityguard.rennenia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.rennenia.AppSwitchManager
import t3.g_2
import t3.h0_2
import t3.q1_2
import t3.t0_2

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
            g_2.b(h0_2.a(t0_2.b().plus(q1_2.b(null, 1, null))), null, null, {
                AppSwitchManager.registerAppSwitchObserver2(context)
            }, 3, null)
        }
    }
}
