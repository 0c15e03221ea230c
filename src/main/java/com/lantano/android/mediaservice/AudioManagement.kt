/*
 * Holds two MediaPlayer objects for a Service, a looping background track and a voice phrase, and
 * drives both through one volume scheme. Each volume setter stores its level and then pushes the
 * effective level through updateVolumes; silent mode overrides both levels with 0.2f. onCreate
 * must run before any play call, because it fetches the AudioManager used for focus requests. On
 * Android O and later, while isFocusRequestActive is true, a player starts only if focusRequest is
 * granted. Music position and duration are in whole seconds, while the phrase duration is in
 * milliseconds.
 */
package com.lantano.android.mediaservice

import android.app.Service
import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.Log

abstract class AudioManagement: Service() {
    private var musicVolume = 1f
    private var voiceVolume = 1f

    private var isSoundSilent = false
    private val silentVoiceVolume = 0.2f
    private val silentMusicVolume = 0.2f

    private var backgroundMusicPlayer: MediaPlayer? = null
    private var voicePlayer: MediaPlayer? = null
    private lateinit var audioManager: AudioManager
    /**
     * lateinit and not assigned in this class, so it must be set before playMusic or playPhrase
     * takes the focus branch on O or later, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var focusRequest: AudioFocusRequest
    /**
     * When false, no focus is requested and both players start directly, even on O and later.
     */
    var isFocusRequestActive = true

    /**
     * In silent mode the fixed 0.2f replaces whatever voice volume was set. The stored voiceVolume
     * is kept and comes back when silent mode is turned off.
     */
    private val currentVoiceVolume: Float
        get() = if (isSoundSilent) silentVoiceVolume else voiceVolume

    private val currentMusicVolume: Float
        get() = if (isSoundSilent) silentMusicVolume else musicVolume

    override fun onCreate() {
        super.onCreate()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    fun pauseMusic() {
        backgroundMusicPlayer?.pause()
    }

    fun stopMusic() {
        backgroundMusicPlayer?.stop()
    }

    fun playMusic() {
        // Returning early avoids asking for audio focus again while the track already plays.
        if(backgroundMusicPlayer?.isPlaying == true)
            return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isFocusRequestActive) {
            var result = audioManager.requestAudioFocus(focusRequest)
            Log.d("MusicService!!!", "MUSIC AUDIO FOCUS RESULT $result")
            // If focus is refused, the music is simply not started and nothing retries the
            // request.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                backgroundMusicPlayer?.start()
            }
        } else {
            backgroundMusicPlayer?.start()
        }
    }

    fun destroyBackgroundPlayer() {
        backgroundMusicPlayer?.stop()
        backgroundMusicPlayer?.release()
    }

    fun backgroundMusicDuration(): Int {
        // MediaPlayer reports milliseconds and integer division truncates, so 125700 ms gives 125;
        // with no player the result is 0.
        return backgroundMusicPlayer?.duration?.div(1000) ?: 0
    }

    fun setBackgroundMusicCurrentTime(time: Int) {
        // Seconds become milliseconds, so 90 seeks to 90000 ms.
        backgroundMusicPlayer?.seekTo(time * 1000)
    }

    fun isBackgroundPlaying():Boolean {
        return backgroundMusicPlayer?.isPlaying?: false
    }

    fun backgroundMusicPosition(): Int {
        return backgroundMusicPlayer?.currentPosition?.div(1000) ?: 0
    }

    fun destroyVoicePlayer() {
        voicePlayer?.stop()
        voicePlayer?.release()
    }

    /**
     * Synchronized on the instance, so calls to the three setters from different threads apply
     * their two setVolume calls one at a time.
     */
    @Synchronized
    private fun updateVolumes() {
        voicePlayer?.setVolume(currentVoiceVolume, currentVoiceVolume)
        backgroundMusicPlayer?.setVolume(currentMusicVolume, currentMusicVolume)
    }

    fun setMusicVolume(state: Float) {
        musicVolume = state
        updateVolumes()
    }

    fun setVoiceVolume(state: Float) {
        voiceVolume = state
        updateVolumes()
    }

    fun setIsSoundSilentActive(active: Boolean) {
        isSoundSilent = active
        updateVolumes()
    }

    fun startMusic(path: String) {
        Log.d("MusicService!!!", "====================")
        // The old player is released before it is replaced. MediaPlayer.create returns null when
        // it fails, and every later call on the null player is then skipped.
        backgroundMusicPlayer?.release()
        backgroundMusicPlayer = MediaPlayer.create(this, Uri.parse(path))

        backgroundMusicPlayer?.setVolume(musicVolume, musicVolume)
        // Looping keeps the track repeating until it is paused or stopped.
        backgroundMusicPlayer?.isLooping = true
        playMusic()
    }

    fun playPhrase(path: String): Float {
        voicePlayer?.release()
        voicePlayer = MediaPlayer.create(this, Uri.parse(path))

        // Applies the current levels to the new player, silent mode included, before it can start.
        updateVolumes()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  && isFocusRequestActive) {
            var result = audioManager.requestAudioFocus(focusRequest)
            Log.d("MusicService!!!", "PLAY PHRASE AUDIO FOCUS RESULT $result")
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                voicePlayer?.start()
            }
        } else {
            voicePlayer?.start()
        }

        // The duration in milliseconds is returned even when focus was refused and nothing
        // started; it is 0f if the player could not be created.
        return voicePlayer?.duration?.toFloat() ?: 0f
    }

    fun getIsVoicePlaying() : Boolean {
        return voicePlayer?.isPlaying ?: false
    }

    protected fun getVoiceDuration(): Long {
        return voicePlayer?.duration?.toLong() ?: 0L
    }

    fun stopPhrase() {
        voicePlayer?.stop()
        // reset puts the player back to its idle state; the next playPhrase releases it and
        // creates a new one.
        voicePlayer?.reset()
    }
}
