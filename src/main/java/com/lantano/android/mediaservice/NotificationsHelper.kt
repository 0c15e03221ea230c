/*
 * Builds and posts the app's single notification, under id 1, on the CHANNEL_ID channel. The
 * category notification carries previous, toggle and next buttons. Their PendingIntents start
 * MusicService with action strings that its onStartCommand compares against. The file also checks
 * and requests the POST_NOTIFICATIONS permission and opens the system settings screens. On API 26
 * and up, createNotificationChannel must run before posting, or the channel does not exist.
 * requestPermission casts the context to Activity, so only an Activity context works there.
 */
package com.lantano.android.mediaservice

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

class NotificationsHelper(private val context: Context) {

   /**
    * Tapping the notification brings an existing MediaServiceActivity to the front instead of
    * stacking a new copy.
    */
   private val flagActivity = Intent.FLAG_ACTIVITY_SINGLE_TOP or
      Intent.FLAG_ACTIVITY_CLEAR_TOP or
      Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT

   interface PermissionCallback {
      fun onResult(result: Int)
   }

   companion object {
      const val TYPE = NotificationManagerCompat.IMPORTANCE_MIN
      const val CHANNEL_ID = "LantaNoApp"
      const val RC_NOTIFICATION = 99

      /**
       * onStartCommand matches these exact strings, so a change here has to keep them distinct.
       */
      const val PREV_CLICK = "PREV_CLICK_ACTON"
      const val NEXT_CLICK = "NEXT_CLICK_ACTON"
      const val TOGGLE_CLICK = "TOGGLE_CLICK_ACTON"
   }

   /**
    * This is also true below API 33, but its only caller returns early there, so in practice only
    * the permission check counts.
    */
   private fun isPermissionDenied(): Boolean {
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
         PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(
         context, Manifest.permission.POST_NOTIFICATIONS
      )
   }

   private fun getAppPendingIntent(): PendingIntent {
      val startIntent = Intent(context, MediaServiceActivity::class.java)
         .addFlags(flagActivity)

      // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent for every built
      // notification.
      return PendingIntent.getActivity(
         context,
         0,
         startIntent,
         PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
   }


   //returns 1 when notifications are enabled, 0 otherwise
   fun checkNotificationPermission(): Int {
      // Both branches return 0 when the user has turned notifications off for the app; otherwise
      // the result is 1.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

         if (!manager.areNotificationsEnabled()) {
            return 0
         }
      } else {
         val manager = NotificationManagerCompat.from(context)
         if (!manager.areNotificationsEnabled()) {
            return 0
         }
      }

      return 1
   }

   fun openNotificationSettings() {

      val intent = Intent()

      when {
         Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
            //This intent is only available for api 26 and greater
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
         }
         else -> {
            //This intent is used for Api 25 and less
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            intent.data = Uri.parse("package:" + context.packageName)
         }
      }

      context.startActivity(intent)
   }

   fun getNotificationBuilder(
      title: Int, description: String, vararg actions: NotificationCompat.Action
   ): NotificationCompat.Builder {

      // The builder is ongoing and silent, with no vibration, and alerts only once, so frequent
      // reposts under id 1 stay quiet.
      val notification = NotificationCompat.Builder(context, CHANNEL_ID)
         .setSmallIcon(R.drawable.icon)
         .setContentTitle(context.getString(title))
         .setPriority(NotificationCompat.PRIORITY_LOW)
         .setCategory(NotificationCompat.CATEGORY_SERVICE)
         .setVibrate(longArrayOf(0L, 0L))
         .setOnlyAlertOnce(true)
         .setContentText(description)
         .setLocalOnly(true)
         .setAutoCancel(true)
         .setSound(null)
         .setOngoing(true)
         .setContentIntent(getAppPendingIntent())

      // Buttons appear in the order passed; showCategoryNotification passes previous, toggle,
      // next.
      for (action in actions) {
         notification.addAction(action)
      }

      return notification
   }

   private fun showNotification(notification: NotificationCompat.Builder) {
      val notificationManager =
         ContextCompat.getSystemService(context, NotificationManager::class.java)!!

      // Below API 33 no runtime permission exists, so posting goes ahead unchecked; from 33 up, a
      // denied permission drops the post silently.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         if (ContextCompat.checkSelfPermission(
               context,
               Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
         ) {
            notificationManager.notify(1, notification.build())
         }
      } else {
         notificationManager.notify(1, notification.build())
      }
   }

   fun sendNotification(text: String) {
      showNotification(getNotificationBuilder(R.string.app_name, text))
   }

   /**
    * All three actions use request code 0, but their action strings differ, so the system keeps
    * three separate PendingIntents instead of overwriting one.
    */
   private fun createAction(action: String, title: String): NotificationCompat.Action {
      val intent = Intent(context, MusicService::class.java)
      intent.action = action
      val pendingIntent = PendingIntent.getService(
         context,
         0,
         intent,
         PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
      return NotificationCompat.Action.Builder(
         R.drawable.icon,
         title,
         pendingIntent
      ).build()
   }

   fun showCategoryNotification(text: String, isStopAction: Boolean = false) {

      //Actions code
      val btnToggleText = if (isStopAction) "\u25B6" else "\u25FC"
      // The status prefix and the toggle label always hold opposite symbols; isStopAction swaps
      // both together.
      val notificationActionMode = if (isStopAction) "\u25FC" else "\u25B6"

      val actionPrev = createAction(PREV_CLICK, "\u23EE")
      val actionNext = createAction(NEXT_CLICK, "\u23ED")
      val actionToggle = createAction(TOGGLE_CLICK, btnToggleText)

      showNotification(
         getNotificationBuilder(
            R.string.app_name,
            "$notificationActionMode $text",
            actionPrev,
            actionToggle,
            actionNext
         )
      )
   }

   /**
    * Unlike requestPermission, this shows no system dialog; on API 33 and up it opens the app's
    * details screen when the permission is not granted.
    */
   fun requestPermissionForce() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
         return
      }
      //open the app settings when the permission is denied
      if (isPermissionDenied()) {
         goToSettingsActivity()
      }
   }

   /**
    * Asks only while no rationale is due; if the system says a rationale should be shown, nothing
    * happens and the caller must handle it.
    */
   fun requestPermission() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
         return
      }
      //request only when no rationale has to be shown
      if (!ActivityCompat.shouldShowRequestPermissionRationale(
            context as Activity, Manifest.permission.POST_NOTIFICATIONS
         )
      ) {
         ActivityCompat.requestPermissions(
            context,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            RC_NOTIFICATION
         )
      }
   }

   fun createNotificationChannel() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
         return
      }

      // Minimum importance keeps the channel out of the status bar; vibration, lights and badges
      // are off as well.
      val channel = NotificationChannel(
         CHANNEL_ID,
         "Live-Tree.App",
         NotificationManager.IMPORTANCE_MIN
      )
      channel.enableVibration(false)
      channel.enableLights(false)
      channel.lightColor = Color.BLUE
      channel.description = "Application of affirmations and meditation"
      channel.setShowBadge(false)

      val notificationManager: NotificationManager =
         context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      notificationManager.createNotificationChannel(channel)
   }

   private fun goToSettingsActivity() {
      val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
      intent.data = Uri.fromParts("package", context.packageName, null)
      // Uses the helper's context as given; the package Uri opens this app's own details page.
      ContextCompat.startActivity(context, intent, null)
   }
}
