/*
 * Base for foreground-service notifications. init puts a placeholder notification into the
 * foreground. Subclasses build real notifications through getNotificationBuilder and post them
 * with sendNotification, and removeNotification takes them down. Every notification uses type as
 * its id, so each post replaces the previous one, including the placeholder. Calls that belong to
 * Service are skipped when context is not a Service.
 */
package com.weltafen.mykotlinlib.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.weltafen.mykotlinlib.R

abstract class AbsNotification(val context: Context, val type: Int) : IForegroundServiceNotification {

    protected abstract fun getChannelId(): String
    /**
     * Brings an existing activity instance forward instead of stacking a new one.
     */
    val flagActivity = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

    override fun init(){
        val builder = NotificationCompat.Builder(context,getChannelId())
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("")
                .setDefaults(0)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setVibrate(longArrayOf(0L, 0L))
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentText(getChannelId())
                .setLocalOnly(true)
                .setAutoCancel(true)
        val notification = builder.build()
        // startForeground is a Service method; for any other context the notification is built but
        // never shown.
        if(context is Service){
            context.startForeground(type,notification)
        }
    }

    /**
     * title is a string resource id, resolved through the context.
     */
    open fun getNotificationBuilder(title: Int,
                                    desription: String,
                                    vararg actions: NotificationCompat.Action): NotificationCompat.Builder {

        val builder = NotificationCompat.Builder(context,getChannelId())
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(title))
                .setDefaults(0)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVibrate(longArrayOf(0L, 0L))
                .setContentText(desription)
                .setOnlyAlertOnce(true)
                .setLocalOnly(true)

        for (action in actions) builder.addAction(action)

        return builder
    }

    abstract fun getOpenAppPendingIntent(): PendingIntent

    protected fun sendNotification(notification: Notification?) {
        val manager = NotificationManagerCompat.from(context)
        // A null notification is ignored without error.
        if (notification != null) manager.notify(type, notification)
    }


    fun removeNotification() {
        val manager = NotificationManagerCompat.from(context)
        manager.cancel(type)
        if (context is Service) {
            // Passing true also removes the notification from the foreground service, alongside
            // the cancel above.
            context.stopForeground(true)
        }
    }

}
