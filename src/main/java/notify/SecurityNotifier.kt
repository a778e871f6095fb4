/*
 * Posts one notification with the app name as title, the given text as body and seeMore as
 * subtext, removed from the shade when tapped. Every call registers the channel again before
 * posting; re-creating an existing channel keeps the settings it already has, so no separate setup
 * call is needed.
 */
package notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import com.coloros.securityguard.R

/**
 * Posts the done message of a processed security event on the app's own channel.
 */
object SecurityNotifier {
    private const val TAG = "SecurityNotifier"
    // The app's one channel, which RenneNiaForegroundService also posts on.
    private const val CHANNEL_ID = "Heytap PUSH"
    /**
     * Fixed id: each call replaces the notification still shown instead of adding another one.
     */
    private const val NOTIFICATION_ID = 3001

    @JvmStatic
    fun showNotification(context: Context, content: String?, seeMore: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.system_default_channel),
                NotificationManager.IMPORTANCE_DEFAULT)
        )
        // A null content leaves the body text out, and the title still shows.
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(content)
            .setSubText(seeMore)
            .setAutoCancel(true)
            .build()
        Log.d(TAG, "showNotification content=$content")
        manager.notify(NOTIFICATION_ID, notification)
    }
}
