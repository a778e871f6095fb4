/*
 * Keeps a foreground notification up while a secure-setting switch is on, and shuts itself down
 * once the switch reads off. onStartCommand posts the notification and raises isForegroundStarted.
 * The content observer registered in onCreate reacts to later changes of the setting, and
 * onDestroy clears the flag and unregisters the observer. Dismissing the notification broadcasts
 * to NotificationIgnoreReceiver, while tapping it opens an activity only if that activity
 * resolves.
 */
package com.oplus.securityguard.rennenia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import com.coloros.securityguard.R

class RenneNiaForegroundService : Service() {

    companion object {
        private const val NOTIFICATION_ID = 2000
        private const val SETTING_BLOCK_MALICIOUS_COMPONENT_SWITCH = "block_malicious_component_switch"
    }

    /**
     * Shared by the observer and the lifecycle methods; it lets the observer ignore changes that
     * arrive before startForeground or after a stop has begun.
     */
    @Volatile private var isForegroundStarted = false

    override fun onBind(intent: Intent?): IBinder? = null

    private val settingObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            if (!isForegroundStarted) return
            // Any value other than 1, an absent setting or a failed read counts as off; for
            // example, 0 and 2 both stop the service.
            if (!isBlockSwitchEnabled()) {
                isForegroundStarted = false
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        contentResolver.registerContentObserver(
            Settings.Secure.getUriFor(SETTING_BLOCK_MALICIOUS_COMPONENT_SWITCH),
            false,
            settingObserver
        )
    }

    override fun onDestroy() {
        isForegroundStarted = false
        contentResolver.unregisterContentObserver(settingObserver)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val context = applicationContext
        val notification = buildNotification(context)
        // The notification is posted before the flag is raised, so the observer's stopForeground
        // below always has a foreground state to remove.
        startForeground(NOTIFICATION_ID, notification)
        isForegroundStarted = true
        // A sticky restart comes with no fresh check, and the switch may have been turned off.
        if (!isBlockSwitchEnabled()) settingObserver.onChange(false, null)
        // START_STICKY lets the system recreate the service with a null intent, which does no harm
        // because the intent is never read.
        return START_STICKY
    }

    private fun buildNotification(context: Context): Notification {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            "Heytap PUSH",
            context.getString(R.string.system_default_channel),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // Request codes 2001 and 2002 keep the delete and content PendingIntents distinct, and
        // FLAG_UPDATE_CURRENT refreshes an existing one instead of adding another.
        val deleteIntent = Intent(context, NotificationIgnoreReceiver::class.java)
        val deletePendingIntent = PendingIntent.getBroadcast(
            context,
            2001,
            deleteIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val resultIntent = Intent().apply {
            component = ComponentName(
                "com.oplus.securitypermission",
                "com.oplusos.securitypermission.appcontrolcenter.view.RiskyBehaviorInterceptActivity"
            )
            action = "com.oplus.securitypermission.appcontrolcenter.RISKY_BEHAVIOR_INTERCEPT"
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // If the target activity cannot be resolved, the notification is built with no tap action
        // rather than pointing at nothing.
        val resultPendingIntent = if (resultIntent.canResolveIntent(context)) {
            PendingIntent.getActivity(
                context,
                2002,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            null
        }
        // Creating a channel whose id already exists does not make a second channel, so this runs
        // on every start.
        manager.createNotificationChannel(channel)
        val builder = Notification.Builder(context, channel.id)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(context.getString(R.string.ad_identify_title))
            .setContentText(context.getString(R.string.ad_identify_content))
            .setAutoCancel(true)
            .setDeleteIntent(deletePendingIntent)
        if (resultPendingIntent != null) {
            builder.setContentIntent(resultPendingIntent)
        }
        return builder.build()
    }

    /**
     * Any exception from the package manager is treated as unresolvable.
     */
    private fun Intent.canResolveIntent(context: Context): Boolean {
        return runCatching {
            context.packageManager.resolveActivity(this, PackageManager.MATCH_DEFAULT_ONLY) != null
        }.getOrDefault(false)
    }

    private fun isBlockSwitchEnabled(): Boolean {
        return runCatching {
            Settings.Secure.getInt(contentResolver, SETTING_BLOCK_MALICIOUS_COMPONENT_SWITCH, 0) == 1
        }.getOrDefault(false)
    }
}
