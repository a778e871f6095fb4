/*
 * Runs process-wide startup: it records a throttle timestamp in both attachBaseContext and
 * onCreate, runs the SDK helper and a version-specific initializer on the main thread, loads the
 * SQLCipher native libraries, and then moves the debug-flag refresh and app-switch setup onto a
 * background thread.
 */
package com.oplus.securityguard

import android.app.Application
import android.content.Context
import android.os.Build
import app.rennenia.AppSwitchManager
import app.broadcast.RetryThrottle
import app.broadcast.SgLogger
import app.legacy.LegacyInitializer
import app.modern.ModernInitializer
import app.sample.SdkHelper
import net.sqlcipher.database.SQLiteDatabase
import threading.createThread

class SecurityGuardApplication: Application() {
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        RetryThrottle.recordProcessStart()
    }

    override fun onCreate() {
        super.onCreate()
        RetryThrottle.recordProcessStart()
        SdkHelper.initSdk(this)
        // The check is strictly greater than TIRAMISU, so TIRAMISU itself and older releases take
        // the legacy initializer.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU){
            ModernInitializer.init(this)
        }else{
            LegacyInitializer.init(this)
        }
        SQLiteDatabase.loadLibs(this)

        createThread{
            SgLogger.refreshDebugFlag()
            AppSwitchManager.initAppSwitch(this)

        }
    }
}
