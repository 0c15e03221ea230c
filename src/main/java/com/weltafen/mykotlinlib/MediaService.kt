/*
 * Hosts the player activity and drives a bound MusicService for it. Each setter stores its value
 * in a field and also forwards it to the service when one is bound; onServiceConnected then
 * replays the stored values, so settings given before binding are kept. Lifecycle callbacks start
 * and bind the service on resume. On pause they either pause the music or hand playback to the
 * service, depending on the background flag. On destroy they unbind and stop the service. onCreate
 * creates the channel that the notification helpers post to.
 */
package com.weltafen.mykotlinlib

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import com.unity3d.player.UnityPlayerActivity
import com.weltafen.mykotlinlib.service.IForegroundServiceNotification
import com.weltafen.mykotlinlib.service.MusicService
import java.util.ArrayList

private const val TAG = "MediaService"

class MediaService : UnityPlayerActivity(), ServiceConnection {


    lateinit var serviceIntent: Intent
    var service: MusicService? = null

    //music params
    var musicPath = ""
    /**
     * -1 in these fields means no value has been set yet. onServiceConnected replays only values
     * above -1, so a negative value passed by a caller is never replayed.
     */
    private var currentMusicVolume: Float = -1F
    private var currentVoiceVolume: Float = -1F
    private var currentPhrasePause: Int = -1
    private var currentRepeatPhraseCount: Int = -1
    private var currentPhraseIndex: Int = -1

    /**
     * Chooses what onPause does: true keeps audio going through the service's category and timer
     * playback, false pauses the music.
     */
    private var isBackgroundAvailable: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate ==================== ====================")
        createForegroundNotificationChannel()

        // Built here because onResume uses it to start and bind the service.
        serviceIntent = Intent(this, MusicService::class.java)


    }


    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause ==================== ====================")
        if (isBackgroundAvailable) {
            Log.d(TAG, "onPause: isBackgroundAvailable: true ==================== ====================")
            service?.playCategory()
            service?.playTimerOff()
        } else {
            Log.d(TAG, "onPause: isBackgroundAvailable: false==================== ====================")
            PauseBackgroundMusic()
        }
    }


    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume ==================== ====================")
        // Both calls are needed: the started state keeps the service alive after unbindService
        // until stopService, and binding delivers the instance through onServiceConnected. Until
        // that callback arrives, service stays null, so the calls below do nothing on the first
        // resume and the stored settings are applied on connect instead.
        if (service == null) {
            Log.d(TAG, "onResume: service: null==================== ====================")
            startService(serviceIntent)
            bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)
        }

        if (isBackgroundAvailable) {
            Log.d(TAG, "onResume: isBackgroundAvailable: true==================== ====================")
            service?.stopTimerOff()
        }

        // Category playback is stopped and the main track resumed on every resume, whether or not
        // the background flag is set.
        service?.stopCategory()
        PlayBackgroundMusic()
    }


    fun GetCurrentPhraseIndex(): Int {
        // Used only when no service is bound. A stored 5 returns 5, and the unset -1 returns 0.
        var returnIndex = 0
        if (currentPhraseIndex > -1) returnIndex = currentPhraseIndex
        return service?.getCurrentPhraseIndex() ?: returnIndex
    }


    fun GetPlayedPhrasesCount(): Int {
        return (service?.getPlayedPhrasesCount() ?: 0)
    }


    fun GetPlayedPhrasesIndex(arrayIndex: Int): Int {
        // -1 signals that no service is bound.
        return service?.getPlayedPhrasesIndex(arrayIndex) ?: -1
    }


    fun ClearPlayedPhrasesList() {
        service?.clearPlayedPhrasesList()
    }


    fun SetIsBackgroundAvailable(state: Boolean) {
        isBackgroundAvailable = state
        if (!isBackgroundAvailable) {
            service?.clearPlaylist()
        }
    }


    fun StartBackgroundMusic(path: String) {
        StartBackgroundMusicLocal(path)
    }


    fun StartBackgroundMusicLocal(path: String) {
        // The path is stored even when unbound so that onServiceConnected can start it. The stored
        // music volume is reapplied after each start, and this is the only way music volume is
        // restored on connect.
        musicPath = path
        service?.startMusic(path)
        if (currentMusicVolume > -1) {
            service?.setMusicVolume(currentMusicVolume)
        }
    }


    fun SetCategory(paths: ArrayList<String>, categoryName: String, blackList: ArrayList<String>, favoritesList: ArrayList<String>) {
        Log.d(TAG, "SetCategory: ==================== ====================")
        // Not stored: with no service bound, the category is dropped and not replayed on connect.
        service?.setCategory(paths, categoryName, blackList, favoritesList)
    }


    fun SetCurrentVoiceIndex(index: Int) {
        currentPhraseIndex = index
        service?.setCurrentVoiceIndex(index)
    }


    fun SetMusicVolume(state: Float) {
        Log.d(TAG, "SetMusicVolume: state: " + state + "==================== ====================")
        currentMusicVolume = state
        service?.setMusicVolume(state)
    }


    fun SetVoiceVolume(state: Float) {
        Log.d(TAG, "SetVoiceVolume: state: " + state + "==================== ====================")
        currentVoiceVolume = state
        service?.setVoiceVolume(state)
    }


    fun SetRepeatPhraseCount(count: Int) {
        currentRepeatPhraseCount = count;
        service?.SetRepeatPhraseCount(count)
    }


    fun SetPhrasesDistance(time: Int) {
        currentPhrasePause = time
        service?.setPhrasesDistance(time)
    }


    fun SetTimerAmount(timerOffAmount: Float, timerOffSpent: Float) {
        // Timer settings are not stored either, so they only take effect while a service is bound.
        service?.setTimerOffParams(timerOffAmount, timerOffSpent)
    }


    fun GetTimerTimeSpentValue(): Float {
        // Returns 0 when unbound.
        return service?.getTimeOffSpent() ?: 0F
    }


    fun StopService() {
        // Does not unbind or clear service; while still bound, the service keeps running until it
        // is unbound too.
        stopService(serviceIntent)
    }


    fun PauseBackgroundMusic() {
        Log.d(TAG, "PauseBackgroundMusic ==================== ====================")
        service?.pauseMusic()
    }


    fun PlayBackgroundMusic() {
        Log.d(TAG, "PlayBackgroundMusic ==================== ====================")
        service?.playMusic()
    }


    protected fun createForegroundNotificationChannel() {
        // NotificationChannel exists only from API 26, so older versions skip channel creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(
                    IForegroundServiceNotification.CHANNEL_ID,
                    "The path of the universe",
                    "Application of affirmations and meditation")
        }
    }

    /**
     * The lint warning is suppressed because the only caller runs this under the API 26 check.
     */
    @SuppressLint("InlinedApi")
    private fun createNotificationChannel(channelId: String, name: String, description: String) {
        // Low importance with vibration and badge off keeps the playback notification quiet.
        val importance = NotificationManager.IMPORTANCE_LOW
        val channel = NotificationChannel(channelId, name, importance)
        channel.description = description
        channel.enableVibration(false)
        channel.setShowBadge(false)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }


    //SERVICE************************
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        Log.d(TAG, "onServiceConnected ==================== ====================")
        // The cast expects MusicService's own binder class; any other binder throws
        // ClassCastException.
        service = (binder as MusicService.MusicServiceBinder).service

        // Replay order: the music with its volume first, then voice volume, phrase pause, repeat
        // count and phrase index, each only if set.
        if (musicPath.isNotEmpty()) {
            StartBackgroundMusicLocal(musicPath)
        }

        if (currentVoiceVolume > -1) {
            service?.setVoiceVolume(currentVoiceVolume)
        }

        if (currentPhrasePause > -1) {
            service?.setPhrasesDistance(currentPhrasePause)
        }

        if (currentRepeatPhraseCount > -1) {
            service?.SetRepeatPhraseCount(currentRepeatPhraseCount)
        }

        if (currentPhraseIndex > -1) {
            service?.setCurrentVoiceIndex(currentPhraseIndex)
        }
    }


    override fun onServiceDisconnected(name: ComponentName?) {
        // Cleared so that the next onResume sees no service and binds again.
        service = null
    }


    override fun onDestroy() {
        Log.d(TAG, "onDestroy ==================== ====================")
        super.onDestroy()
        // Unbinding first lets stopService end the service, because a started service that is
        // still bound keeps running until its clients unbind.
        unbindService(this)
        service?.stopSelf()
        stopService(serviceIntent)
        service = null
    }
}
