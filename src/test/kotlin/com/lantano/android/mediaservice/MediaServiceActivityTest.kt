/*
 * Checks the current plug-in end to end through MediaServiceActivity and the real MusicService,
 * whose binder is registered before each activity binds. Each test calls the activity's public
 * methods the way the Unity game does. Results are read from the shadow players that Hosted
 * collects, from the notification and from the played-phrase list. Background play starts only
 * when the controller pauses the activity, and Host.run advances the main looper so the timed
 * phrases get played.
 */
package com.lantano.android.mediaservice

import android.Manifest
import android.app.AlertDialog
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer

/** What the game does with the current version, through MediaServiceActivity and the real MusicService. */
@RunWith(RobolectricTestRunner::class)
class MediaServiceActivityTest : Hosted() {
    /**
     * The service whose binder the activity receives; tests reach into it for the focus listener,
     * notification intents and teardown.
     */
    private lateinit var service: MusicService
    /**
     * Built but not set up in host(), so a test can call the game's setters before the activity is
     * created and binds.
     */
    private lateinit var controller: ActivityController<MediaServiceActivity>
    private val game get() = controller.get()
    /**
     * Used to make the next audio focus request fail.
     */
    private val audio get() = shadowOf(Host.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)

    @Before
    fun host() {
        service = Host.bindable(MusicService::class.java)
        controller = Robolectric.buildActivity(MediaServiceActivity::class.java)
    }

    private fun played() = (0 until game.GetPlayedPhrasesCount()).map { game.GetPlayedPhrasesIndex(it) }

    /**
     * Calls the listener of the service's focus request directly, as the system does on a focus
     * change; the !! throws if that request has no listener.
     */
    private fun focusChange(change: Int) = service.focusRequest.onAudioFocusChangeListener!!.onAudioFocusChange(change)

    /**
     * The music, distance and category are set and background play allowed before the pause, which
     * is what starts the phrases.
     */
    private fun inBackground(distance: Int) {
        game.StartBackgroundMusic(music)
        game.SetPhrasesDistance(distance)
        game.SetCategory(phrases, "Calm", arrayListOf(), arrayListOf())
        game.SetIsBackgroundAvailable(true)
        controller.pause()
    }

    @Test
    fun startRunsTheServiceInForegroundAndReappliesSettingsSetBeforeBinding() {
        // Every setting here is given before setup, so before the service is bound; the checks
        // below show that each one reaches the service and its players afterwards.
        game.SetMusicVolume(0.5f)
        game.SetVoiceVolume(0.4f)
        game.SetPhrasesDistance(100)
        game.SetRepeatPhraseCount(2)
        game.SetCurrentVoiceIndex(2)
        game.SetIsBackgroundAvailable(true)
        controller.setup()

        assertNotNull(notificationManager.getNotificationChannel(NotificationsHelper.CHANNEL_ID))
        assertEquals(MusicService::class.java.name, shadowOf(Host.app).nextStartedService.component!!.className)
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        assertEquals(Host.app.getString(R.string.app_name),
            shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(2, service.getCurrentPhraseIndex())
        assertTrue(service.isBackgroundAvailable)
        game.StartBackgroundMusic(music)
        assertEquals(0.5f, shadowOf(player(music)).leftVolume)
        game.SetCategory(phrases, "Calm", arrayListOf(), arrayListOf())
        controller.pause()
        Host.run(2000)
        assertEquals(0.4f, shadowOf(player(phrases[2])).leftVolume)
        // The default distance of 1000 ms would allow two phrases in two seconds.
        assertTrue(played().toString(), played().size >= 3)
        // The voice index 2 given before binding plays first, then the sequence wraps to 0, which
        // plays twice for the repeat count of 2.
        assertEquals(listOf(2, 0, 0), played().take(3))
    }

    @Test
    fun backgroundMusicStartsLoopingAndPlaysPausesAndStops() {
        controller.setup()
        game.StartBackgroundMusic(music)

        assertTrue(Manifest.permission.POST_NOTIFICATIONS in
            shadowOf(game).lastRequestedPermission.requestedPermissions)
        assertEquals("Meditation", text)
        assertTrue(game.IsBackgroundPlaying())
        // The music player is the last one created at this point, since no phrase has played yet.
        assertTrue(players.last().isLooping)
        game.PauseBackgroundMusic()
        assertFalse(game.IsBackgroundPlaying())
        game.PlayBackgroundMusic()
        assertTrue(game.IsBackgroundPlaying())
        game.StopBackgroundMusic()
        assertFalse(game.IsBackgroundPlaying())
    }

    @Test
    fun trackPositionIsInSeconds() {
        controller.setup()
        game.StartBackgroundMusic(music)

        // Durations are whole seconds: the 5000 ms file reads as 5.
        assertEquals(5, game.GetBackgroundMusicDuration())
        game.SetBackgroundMusicCurrentTime(3)
        // The position is read back only after idling the main looper, so anything the seek queued
        // there has run.
        ShadowLooper.idleMainLooper()
        assertEquals(3, game.GetBackgroundMusicCurrentTime())
    }

    @Test
    fun volumesAreDuckedWhileAnotherAppPlaysAlong() {
        controller.setup()
        game.StartBackgroundMusic(music)
        game.PlayPhrase(phrases[0])
        game.SetMusicVolume(0.6f)
        game.SetVoiceVolume(0.7f)
        assertEquals(0.6f, shadowOf(player(music)).leftVolume)
        assertEquals(0.7f, shadowOf(player(phrases[0])).rightVolume)

        // Ducking sets both players to 0.2 whatever their own volumes; regaining focus restores
        // 0.6 for the music and 0.7 for the voice.
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertEquals(0.2f, shadowOf(player(music)).leftVolume)
        assertEquals(0.2f, shadowOf(player(phrases[0])).leftVolume)
        focusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(0.6f, shadowOf(player(music)).leftVolume)
        assertEquals(0.7f, shadowOf(player(phrases[0])).leftVolume)
    }

    @Test
    fun onePhrasePlaysForItsDurationUntilStopped() {
        controller.setup()

        // Returns the phrase's duration in milliseconds, 200 for the 200 ms file, and plays it at
        // full volume by default.
        assertEquals(200f, game.PlayPhrase(phrases[1]))
        assertEquals(1f, shadowOf(player(phrases[1])).leftVolume)
        assertTrue(game.IsVoicePlaying())
        game.StopPhrase()
        assertFalse(game.IsVoicePlaying())
        game.PlayPhrase(phrases[2])
        // Starting another phrase releases the previous phrase's player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(phrases[1])).state)
    }

    @Test
    fun categoryPlaysInTheBackgroundUntilResume() {
        controller.setup()
        inBackground(100)

        // The text is a play marker followed by the category name; the three actions step back,
        // stop and step on.
        assertEquals("\u25B6 Calm", text)
        assertEquals(listOf("\u23EE", "\u25FC", "\u23ED"), notification.actions.map { it.title })
        Host.run(1500)
        val played = played()
        assertTrue(played.toString(), played.size >= 3)
        // With no repeat count or voice index set, phrase 1 comes first and each phrase plays
        // once, wrapping from 2 to 0; the current index is the last one played.
        assertEquals(listOf(1, 2, 0), played.take(3))
        assertEquals(played.last(), game.GetCurrentPhraseIndex())

        // The user comes back while the Timer thread starts a phrase.
        Host.whileAPhraseStarts { controller.resume() }
        // Resuming stops the cycle, including the phrase whose player was being created at that
        // moment, so the count holds through the next 600 ms while the music keeps playing.
        val count = game.GetPlayedPhrasesCount()
        Host.run(600)
        assertEquals(count, game.GetPlayedPhrasesCount())
        assertFalse(game.IsVoicePlaying())
        assertTrue(game.IsBackgroundPlaying())
        game.ClearPlayedPhrasesList()
        assertEquals(0, game.GetPlayedPhrasesCount())
        game.SetCurrentVoiceIndex(1)
        assertEquals(1, game.GetCurrentPhraseIndex())

        // Turning background play off empties the caller's own phrase list, so the next pause
        // plays no phrases and lets the music stop.
        game.SetIsBackgroundAvailable(false)
        assertTrue(phrases.isEmpty())
        controller.pause()
        Host.run(300)
        assertFalse(game.IsBackgroundPlaying())
        assertEquals(0, game.GetPlayedPhrasesCount())
    }

    @Test
    fun sleepTimerStopsThePhrasesAndPausesTheMusicAtItsAmount() {
        controller.setup()
        // The amount is in seconds: after 3000 ms the spent value reads 3, the music has paused
        // and no further phrase plays.
        game.SetTimerAmount(3f, 1f)
        inBackground(100)

        Host.run(3000)
        assertEquals(3f, game.GetTimerTimeSpentValue())
        assertFalse(game.IsBackgroundPlaying())
        val count = game.GetPlayedPhrasesCount()
        Host.run(500)
        assertEquals(count, game.GetPlayedPhrasesCount())
    }

    @Test
    fun notificationButtonsStepBackStepOnPauseAndPlay() {
        controller.setup()
        // A 60 s distance keeps the timer from moving on by itself, so only the button clicks
        // change the played list.
        inBackground(60_000)
        // Delivers the button's pending intent straight to the service's onStartCommand, as a tap
        // would.
        fun click(button: Int) = service.onStartCommand(
            shadowOf(notification.actions[button].actionIntent).savedIntent, 0, 1)

        // Pausing already played phrase 1; the step-on button adds 2 and the step-back button
        // returns to 1.
        click(2)
        assertEquals(listOf(1, 2), played())
        click(0)
        assertEquals(listOf(1, 2, 1), played())
        // The middle button stops the music and voice and switches both the text and its own
        // title; a second click resumes the music and plays the next phrase, 2.
        click(1)
        assertFalse(game.IsBackgroundPlaying())
        assertFalse(game.IsVoicePlaying())
        assertEquals("\u25FC Calm", text)
        assertEquals("\u25B6", notification.actions[1].title)
        click(1)
        assertTrue(game.IsBackgroundPlaying())
        assertEquals(listOf(1, 2, 1, 2), played())
    }

    @Test
    fun focusLossPausesTheBackgroundAndGainResumesUnlessFocusIsOff() {
        controller.setup()
        inBackground(60_000)

        // Losing focus pauses both players; regaining it resumes the music and plays the next
        // phrase.
        focusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertFalse(game.IsBackgroundPlaying())
        assertFalse(game.IsVoicePlaying())
        focusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(game.IsBackgroundPlaying())
        assertEquals(listOf(1, 2), played())

        game.PauseBackgroundMusic()
        // A failed focus request keeps the music from starting. With focus requests turned off,
        // play starts without one, and a later focus loss leaves it playing.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        game.PlayBackgroundMusic()
        assertFalse(game.IsBackgroundPlaying())
        game.ChangeIsFocusRequestActive(false)
        game.PlayBackgroundMusic()
        assertTrue(game.IsBackgroundPlaying())
        focusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertTrue(game.IsBackgroundPlaying())
    }

    @Test
    fun notificationPermissionIsCheckedAndItsSettingsOpen() {
        controller.setup()
        // Returns 1 while notifications are enabled and 0 once they are turned off.
        assertEquals(1, game.checkNotificationPermission())
        shadowOf(notificationManager).setNotificationsEnabled(false)
        assertEquals(0, game.checkNotificationPermission())

        game.openNotificationSettings()
        val settings = shadowOf(game).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(game.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        // With the permission granted, the forced request opens nothing; once it is denied, the
        // request opens this package's app details page.
        NotificationsHelper(game).requestPermissionForce()
        assertNull(shadowOf(game).nextStartedActivity)
        shadowOf(Host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NotificationsHelper(game).requestPermissionForce()
        val details = shadowOf(game).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals(Uri.fromParts("package", game.packageName, null), details.data)
    }

    @Test
    fun feedbackDialogOpensTheStorePage() {
        controller.setup()
        // Called from a thread other than the main one, as the game calls it; the dialog appears
        // only after the main looper is idled.
        val gameThread = Thread { game.ShowFeedbackDialog() }
        gameThread.start()
        gameThread.join()
        ShadowLooper.idleMainLooper()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(Host.app.getString(R.string.app_name), shadowOf(dialog).title)
        assertEquals(Host.app.getString(R.string.feedback_message), shadowOf(dialog).message)
        // The positive button opens the package's store page through a market URI once the looper
        // runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val store = shadowOf(game).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("market://details?id=com.lantano.android.mediaservice"), store.data)
    }

    @Test
    fun endUnbindsAndStopsTheServiceWhichReleasesBothPlayers() {
        controller.setup()
        game.StartBackgroundMusic(music)
        game.PlayPhrase(phrases[0])
        // Taking the activity through pause, stop and destroy unbinds it and stops the service.
        controller.pause().stop().destroy()

        assertTrue(game in shadowOf(Host.app).unboundServiceConnections)
        assertEquals(MusicService::class.java.name, shadowOf(Host.app).nextStoppedService.component!!.className)
        // The service's teardown is run by hand and releases both the music player and the phrase
        // player.
        service.onDestroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(music)).state)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(phrases[0])).state)
        // Removing the app's task makes the service stop itself.
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
