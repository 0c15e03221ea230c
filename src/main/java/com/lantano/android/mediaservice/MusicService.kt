/*
 * Runs a foreground service that plays a category of phrase files in a timed loop next to
 * background audio from AudioManagement. Bound clients or notification button intents drive it.
 * setCategory must run before playCategory, because playPhrases relies on the NextPhraseUtils that
 * setCategory builds. The phrase loop and the shut-off countdown each run on their own Timer.
 * stopCategory and stopTimerOff cancel a timer and replace it, and every scheduled task compares
 * its captured timer with the current one under the service lock, so stale ticks end quietly.
 * Audio focus changes pause or resume playback only while the background flags allow it.
 */
package com.lantano.android.mediaservice

import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.lantano.android.mediaservice.NotificationsHelper.Companion.NEXT_CLICK
import com.lantano.android.mediaservice.NotificationsHelper.Companion.PREV_CLICK
import com.lantano.android.mediaservice.NotificationsHelper.Companion.TOGGLE_CLICK
import java.util.Timer
import java.util.TimerTask

class MusicService : AudioManagement() {

   /**
    * Index into playList of the phrase chosen last; playPhrases moves it forward and PREV_CLICK
    * moves it back.
    */
   private var currentVoice: Int = 0
   private var timer: Timer? = null
   private var timerOff: Timer? = null
   /**
    * Shut-off length and elapsed time, counted in one-second ticks; playback stops once spent
    * reaches amount.
    */
   private var timerOffAmount: Float = 0f
   private var timerOffSpent: Float = 0f

   private lateinit var notifications: NotificationsHelper

   private var binder = ServiceBinder()

   /**
    * Milliseconds of silence added after each phrase's duration before the next tick.
    */
   private var distanceTime: Int = 1000
   /**
    * Read only when setCategory builds NextPhraseUtils, so a new count takes effect at the next
    * setCategory.
    */
   private var repeatPhraseCount = 1
   /**
    * Grows by one for every phrase chosen; only clearPlayedPhrasesList empties it.
    */
   private var playedPhrases = ArrayList<Int>()
   private var categoryName: String = ""

   private var playList = ArrayList<String>()
   private var blackList = ArrayList<Int>()
   private var favoritesList = ArrayList<Int>()

   //whether audio focus changes may pause and resume the background playback
   var isBackgroundAvailable: Boolean = false

   /**
    * The focus listener pauses or resumes only while this flag is true.
    */
   var isInBackgroundMode: Boolean = false

   private lateinit var nextPhraseUtils: NextPhraseUtils

   //after user click stop in notification bar
   private var stoppedByHandInNotification = false

   /**
    * Gives in-process clients the service instance itself, so they call its public methods
    * directly.
    */
   inner class ServiceBinder : Binder() {
      fun getService(): MusicService = this@MusicService
   }

   override fun onCreate() {
      super.onCreate()
      // Runs first so the service is in the foreground before the timers and focus request exist.
      initNotification()
      timer = Timer()
      timerOff = Timer()

      createFocusRequest()
   }


   /**
    * The request is built only on API 26 and up; on older versions focusRequest is left as the
    * base class set it.
    */
   private fun createFocusRequest() {
      val focusChangeListener =
         AudioManager.OnAudioFocusChangeListener { focusChange: Int ->
            Log.d("MusicService!!!", "FOCUS CHANGED $focusChange")
            when (focusChange) {
               //other application is sounding too
               AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                  Log.d("MusicService!!!", "FOCUS CHANGED AUDIOFOCUS_LOSS_TRANSIENT")
                  // Transient loss pauses only when the focus request is active, background
                  // playback is allowed and the service is in background mode.
                  if (isFocusRequestActive && isBackgroundAvailable) {
                     if (isInBackgroundMode) {
                        pauseMusic()
                        stopCategory()
                     }
                  }
               }
               //other application plays along without taking the focus
               AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                  // While another app plays alongside, the base class only gets the silent flag;
                  // nothing is paused.
                  setIsSoundSilentActive(true)
               }
               //application have a real focus
               AudioManager.AUDIOFOCUS_GAIN -> {
                  Log.d("MusicService!!!", "FOCUS CHANGED AUDIOFOCUS_GAIN")
                  setIsSoundSilentActive(false)
                  // A gain never restarts playback after the user pressed stop in the
                  // notification; PREV, NEXT or the toggle clear that flag.
                  if (!stoppedByHandInNotification) {
                     if (isBackgroundAvailable && isFocusRequestActive && isInBackgroundMode) {
                        playMusic()
                        playCategory()
                     }
                  }
               }
               AudioManager.AUDIOFOCUS_LOSS -> {
                  Log.d("MusicService!!!", "FOCUS CHANGED AUDIOFOCUS_LOSS")
                  if (isFocusRequestActive && isBackgroundAvailable) {
                     if (isInBackgroundMode) {
                        pauseMusic()
                        stopCategory()
                     }
                  }
               }
            }
         }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         focusRequest =
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).run {
               setAudioAttributes(
                  AudioAttributes.Builder().run {
                     setUsage(AudioAttributes.USAGE_GAME)
                     setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                     build()
                  }
               )
               // With delayed gain allowed, AUDIOFOCUS_GAIN can arrive later and reaches the same
               // listener.
               setAcceptsDelayedFocusGain(true)
               setOnAudioFocusChangeListener(focusChangeListener)
               build()
            }
      }
   }


   private fun initNotification() {
      notifications = NotificationsHelper(this)
      // Id 1 is the id NotificationsHelper posts under, so category notifications replace this
      // foreground notification.
      startForeground(
         1, notifications.getNotificationBuilder(R.string.app_name, "")
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
      )
   }

   fun clearPlaylist() {
      playList.clear()
   }

   fun getCurrentPhraseIndex(): Int = currentVoice

   fun getPlayedPhrasesCount(): Int = playedPhrases.size

   fun getPlayedPhrasesIndex(arrayIndex: Int): Int = playedPhrases[arrayIndex]

   fun clearPlayedPhrasesList() = playedPhrases.clear()

   fun setPhrasesDistance(time: Int) {
      distanceTime = time
   }

   fun setCategory(
      paths: ArrayList<String>,
      name: String,
      blackIds: ArrayList<String>,
      favoriteIds: ArrayList<String>
   ) {
      categoryName = name
      playList = paths

      blackList.clear()
      // toInt throws NumberFormatException for any id that is not a decimal integer.
      blackList.addAll(blackIds.map { it.toInt() })

      favoritesList.clear()
      favoritesList.addAll(favoriteIds.map { it.toInt() })

      // A fresh NextPhraseUtils starts its repeat counter from one again.
      nextPhraseUtils = NextPhraseUtils(repeatPhraseCount, favoritesList, blackList)
   }

   fun setCurrentVoiceIndex(currentVoice: Int = 0) {
      this.currentVoice = currentVoice
   }

   fun setTimerOffParams(timerOffAmount: Float = 0f, timerOffSpent: Float = 0f) {
      this.timerOffAmount = timerOffAmount
      this.timerOffSpent = timerOffSpent
   }

   fun getTimeOffSpent(): Float {
      Log.d("MusicService!!!", "getTimeOffSpent ============== ==================")
      return this.timerOffSpent
   }

   fun setRepeatPhraseCount(count: Int) {
      repeatPhraseCount = count
   }

   fun playTimerOff() {
      // Example: amount 60 and spent 58 schedule a tick; it raises spent to 59 and schedules
      // again; the next tick reaches 60 and stops playback.
      if (timerOffAmount - timerOffSpent > 0f) {
         // Captured so that a tick can tell whether stopTimerOff replaced the timer after it was
         // scheduled.
         val current = timerOff
         timerOff?.schedule(object : TimerTask() {
            override fun run() {
               // A tick already running when stopTimerOff replaced the timer ends here.
               synchronized(this@MusicService) { if (timerOff === current) increaseTimerOffSpent() }
            }
         }, 1000L)
      }
   }

   @Synchronized
   fun stopTimerOff() {
      // A cancelled Timer cannot schedule again, so a new one is made; @Synchronized shares the
      // lock the tick takes.
      timerOff?.cancel()
      timerOff = Timer()
   }

   /**
    * Called from a tick that already holds the service lock, so stopCategory's lock is re-entered
    * without blocking.
    */
   private fun increaseTimerOffSpent() {
      timerOffSpent++
      if (timerOffAmount - timerOffSpent > 0f) {
         playTimerOff()
      } else {
         stopCategory()
         pauseMusic()
      }
   }

   fun playCategory() {
      // Shows the category name in the notification, then starts the loop right away on the
      // calling thread.
      notifications.showCategoryNotification(categoryName)
      playPhrases()
   }

   @Synchronized
   fun stopCategory() {
      // Cancel alone would leave the field holding a timer that rejects schedule, so it is
      // replaced at once.
      timer?.cancel()
      timer = Timer()
      stopPhrase()
   }

   /**
    * After the first call this runs on the Timer thread. Both paths reschedule, so the cycle ends
    * only through stopCategory or an empty playlist. A task already running when stopCategory
    * replaced the timer ends without playing.
    */
   @Synchronized
   private fun playPhrases() {
      // Every task below compares against this reference, and stopCategory's replacement makes
      // them stop.
      val current = timer
      // An empty playlist schedules nothing, which ends the loop.
      if (playList.size > 0) {
         this.playMusic()
         // Example: a 3000 ms phrase and distanceTime 1000 give a 4000 ms wait before the next
         // tick.
         val timeFadeOut = getVoiceDuration() + distanceTime

         // While a phrase is still sounding, the tick only waits another period and picks no new
         // phrase.
         if (getIsVoicePlaying()) {
            timer?.schedule(object : TimerTask() {
               override fun run() {
                  synchronized(this@MusicService) { if (timer === current) playPhrases() }
               }
            }, timeFadeOut)

            return
         }
         // playList.size - 1 is the last valid index that getNext expects.
         currentVoice = nextPhraseUtils.getNext(currentVoice, playList.size - 1)
         playedPhrases.add(currentVoice)

         this.playPhrase(playList[currentVoice])

         timer?.schedule(object : TimerTask() {
            override fun run() {
               synchronized(this@MusicService) { if (timer === current) playPhrases() }
            }
         }, timeFadeOut)
      }
   }

   override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
      if (intent?.action == PREV_CLICK) {
         stopCategory()
         // Back by two because playCategory advances one first; with no favourites, black list or
         // repeats, index 5 becomes 3 and getNext returns 4.
         currentVoice -= 2
         if (currentVoice < 0) {
            currentVoice = 0
         }
         playCategory()
         stoppedByHandInNotification = false
      }

      if (intent?.action == NEXT_CLICK) {
         stopCategory()
         playCategory()
         stoppedByHandInNotification = false
      }

      if (intent?.action == TOGGLE_CLICK) {
         // The notification is built from the state before the toggle, so it shows the state the
         // toggle leads to.
         notifications.showCategoryNotification(
            categoryName, isStopAction = isBackgroundPlaying()
         )
         if (isBackgroundPlaying()) {
            pauseMusic()
            stopCategory()
            stoppedByHandInNotification = true
         } else {
            playMusic()
            playCategory()
            stoppedByHandInNotification = false
         }
      }
      // If the system kills the service, it is not restarted with these intents.
      return START_NOT_STICKY
   }

   override fun onBind(intent: Intent?): IBinder = binder

   override fun onDestroy() {
      super.onDestroy()
      // Cancels both timers so no tick runs against the destroyed players.
      timer?.cancel()
      timerOff?.cancel()
      destroyVoicePlayer()
      destroyBackgroundPlayer()
   }

   override fun onTaskRemoved(rootIntent: Intent?) {
      super.onTaskRemoved(rootIntent)
      // Swiping the app away from recents stops the service and its foreground notification.
      stopSelf()
   }
}
