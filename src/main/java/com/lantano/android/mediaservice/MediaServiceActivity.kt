/*
 * Activity that starts and binds MusicService in onCreate, unbinds and stops it in onDestroy, and
 * passes each public call on to the bound service. Until onServiceConnected fires, the service
 * reference is null, so calls are skipped and getters return fallback values. Volume, phrase
 * pause, repeat count, phrase index and the background flag are kept in fields and applied again
 * once the service connects. Lifecycle callbacks switch the service between foreground and
 * background behaviour: when background play is allowed, onPause hands playback to the service's
 * category and timer logic; otherwise it pauses the music.
 */
package com.lantano.android.mediaservice

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import com.unity3d.player.UnityPlayerActivity

open class MediaServiceActivity : UnityPlayerActivity(), ServiceConnection {
    private lateinit var serviceIntent: Intent
    private var service: MusicService? = null
    private var musicPath: String = ""

    /**
     * Kept here and copied to the service both in SetIsBackgroundAvailable and in
     * onServiceConnected, so the two values stay in step across binding.
     */
    private var isBackgroundAvailable = false

    /**
     * -1 marks a value that was never set. onServiceConnected only applies values above -1, so a
     * level of -1 or lower is never replayed to the service.
     */
    private var currentMusicVolume: Float = -1f
    private var currentVoiceVolume: Float = -1f
    private var currentPhrasePause: Int = -1
    private var currentRepeatPhraseCount: Int = -1
    private var currentPhraseIndex: Int = -1

    private lateinit var notifications: NotificationsHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notifications = NotificationsHelper(this)
        notifications.createNotificationChannel()
        serviceIntent = Intent(this, MusicService::class.java)
        startMusicService()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopMusicService()
    }

    override fun onPause() {
        super.onPause()
        // With background play allowed, the service starts the category and the off-timer and
        // marks itself as in the background; otherwise the music is only paused.
        if(isBackgroundAvailable) {
            service?.playCategory()
            service?.playTimerOff()
            service?.isInBackgroundMode = true
        } else {
            PauseBackgroundMusic()
        }
    }

    override fun onResume() {
        super.onResume()
        // The notification text is cleared and the off-timer stopped only when background play is
        // allowed.
        if(isBackgroundAvailable) {
            notifications.sendNotification("")
            service?.stopTimerOff()
        }
        // In every case, category playback stops, background mode is cleared and the music
        // resumes.
        service?.stopCategory()
        service?.isInBackgroundMode = false
        PlayBackgroundMusic()
    }

    fun SetIsBackgroundAvailable(state: Boolean) {
        this.isBackgroundAvailable = state
        service?.isBackgroundAvailable = state

        // Turning background play off also empties the service's playlist.
        if(!state) {
            service?.clearPlaylist()
        }
    }

    fun SetCategory(
        paths: ArrayList<String>,
        categoryName: String,
        blackList: ArrayList<String>,
        favoritesList: ArrayList<String>,
    ) {
        service?.setCategory(paths, categoryName, blackList, favoritesList)
    }

    fun StartBackgroundMusic(path: String) {
        // Permission is requested before the notification is posted, so the notification can be
        // shown.
        notifications.requestPermission()
        notifications.sendNotification("Meditation")
        musicPath = path
        service?.startMusic(path)
    }

    fun PlayBackgroundMusic() {
        service?.playMusic()
    }

    fun checkNotificationPermission(): Int {
        return notifications.checkNotificationPermission()
    }

    fun openNotificationSettings() {
        notifications.openNotificationSettings()
    }

    fun StopBackgroundMusic() {
        service?.stopMusic()
    }

    fun PauseBackgroundMusic() {
        service?.pauseMusic()
    }

    fun GetBackgroundMusicCurrentTime(): Int {
        return service?.backgroundMusicPosition() ?: 0
    }

    fun GetBackgroundMusicDuration(): Int {
        return service?.backgroundMusicDuration() ?: 0
    }

    fun SetBackgroundMusicCurrentTime(time: Int) {
        service?.setBackgroundMusicCurrentTime(time)
    }

    fun IsBackgroundPlaying(): Boolean {
        return service?.isBackgroundPlaying()?: false
    }

    fun ChangeIsFocusRequestActive(active: Boolean = true) {
        service?.isFocusRequestActive = active
    }

    fun SetCurrentVoiceIndex(index: Int) {
        currentPhraseIndex = index
        service?.setCurrentVoiceIndex(index)
    }

    fun GetCurrentPhraseIndex(): Int {
        // The cached index is used only when no service is bound. After SetCurrentVoiceIndex(3) it
        // returns 3, and with no earlier call it returns 0.
        val index = if(currentPhraseIndex <= -1) 0 else currentPhraseIndex
        return service?.getCurrentPhraseIndex()?: index
    }

    fun GetPlayedPhrasesCount(): Int {
        return service?.getPlayedPhrasesCount() ?: 0
    }

    fun GetPlayedPhrasesIndex(arrayIndex: Int): Int {
        // -1 is returned when no service is bound.
        return service?.getPlayedPhrasesIndex(arrayIndex) ?: -1
    }

    fun ClearPlayedPhrasesList() {
        service?.clearPlayedPhrasesList()
    }

    fun PlayPhrase(path: String): Float {
        // Binding is asynchronous and the service arrives later through onServiceConnected, so a
        // call made before that returns 0f.
        startMusicService()
        return service?.playPhrase(path)?: 0f
    }

    fun StopPhrase() {
        service?.stopPhrase()
    }

    fun IsVoicePlaying() : Boolean {
        return service?.getIsVoicePlaying()?: false
    }

    fun SetRepeatPhraseCount(count: Int) {
        currentRepeatPhraseCount = count
        service?.setRepeatPhraseCount(count)
    }

    fun SetPhrasesDistance(time: Int) {
        currentPhrasePause = time
        service?.setPhrasesDistance(time)
    }

    fun SetMusicVolume(state: Float) {
        currentMusicVolume = state
        service?.setMusicVolume(state)
    }

    fun SetVoiceVolume(state: Float) {
        currentVoiceVolume = state
        service?.setVoiceVolume(state)
    }

    fun SetTimerAmount(timerOffAmount: Float, timerOffSpent: Float) {
        service?.setTimerOffParams(timerOffAmount, timerOffSpent)
    }

    fun GetTimerTimeSpentValue(): Float {
        return service?.getTimeOffSpent() ?: 0f
    }

    fun ShowFeedbackDialog() {
        // The game calls from its own thread; the dialog is shown on the UI thread.
        runOnUiThread {
            AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.feedback_message)
                .setPositiveButton(R.string.feedback_rate) { _, _ ->
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                }
                .setNegativeButton(R.string.feedback_later, null)
                .show()
        }
    }

    private fun startMusicService() {
        // Does nothing once a service is connected, so repeated calls from PlayPhrase do not start
        // or bind it again.
        if(service == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O and later a background app cannot use startService, so
                // startForegroundService is used.
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }

            // Binding as well as starting gives this activity a direct object reference through
            // onServiceConnected; BIND_AUTO_CREATE creates the service if it is not running.
            bindService(serviceIntent, this, BIND_AUTO_CREATE)
        }
    }

    private fun stopMusicService() {
        // The service was both started and bound, so it is unbound and stopped.
        unbindService(this)
        stopService(serviceIntent)
        service = null
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // The binder is cast to MusicService.ServiceBinder, and getService returns the running
        // instance that all later calls use.
        service = (binder as MusicService.ServiceBinder).getService()

        // Re-apply settings that were set before the service was bound
        if(currentVoiceVolume > -1f) {
            service?.setVoiceVolume(currentVoiceVolume)
        }

        if(currentMusicVolume > -1f) {
            service?.setMusicVolume(currentMusicVolume)
        }

        if(currentPhrasePause > -1) {
            service?.setPhrasesDistance(currentPhrasePause)
        }

        if(currentRepeatPhraseCount > -1) {
            service?.setRepeatPhraseCount(currentRepeatPhraseCount)
        }

        if(currentPhraseIndex > -1) {
            service?.setCurrentVoiceIndex(currentPhraseIndex)
        }

        // The background flag defaults to false, so it is always sent, without a -1 check.
        service?.isBackgroundAvailable = isBackgroundAvailable

    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // After a disconnect, calls fall back to their defaults until startMusicService binds
        // again.
        service = null
    }
}
