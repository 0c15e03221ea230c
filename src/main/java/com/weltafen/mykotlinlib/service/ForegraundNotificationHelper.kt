/*
 * Posts the music service's ongoing notification on the shared channel, with the app name as title
 * and a tap action that reopens the MediaService activity. Because it uses MusicService.TYPE as
 * the id, it replaces the placeholder posted by init.
 */
package com.weltafen.mykotlinlib.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.weltafen.mykotlinlib.MediaService
import com.weltafen.mykotlinlib.R

class ForegraundNotificationHelper(context: Context) : AbsNotification(context,MusicService.TYPE) {


   /**
    * setOngoing stops the user from swiping the notification away.
    */
   override fun startNotification(title: String){
       val notificationForeground = getNotificationBuilder(
               R.string.app_name,
               title)
               .setOngoing(true)
               .setContentIntent(getOpenAppPendingIntent())
               .build()
       sendNotification(notificationForeground)
   }



    override fun getOpenAppPendingIntent(): PendingIntent {
        val intent = Intent(context, MediaService::class.java)
        intent.addFlags(flagActivity)
        // FLAG_IMMUTABLE is required from API 31. Request code 0 with FLAG_UPDATE_CURRENT reuses a
        // single PendingIntent and updates it on every call.
        return PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun getChannelId(): String {
        return IForegroundServiceNotification.CHANNEL_ID
    }



}
