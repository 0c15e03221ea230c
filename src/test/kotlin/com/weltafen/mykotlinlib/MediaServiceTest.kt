/*
 * Checks the older plug-in the same way, through MediaService and its own MusicService registered
 * as the bound service. The game's public methods are called both before and after setup. Unlike
 * the current activity, this version starts the music even when StartBackgroundMusic comes before
 * setup. Its notification shows a fixed text whenever no category is cycling.
 */
package com.weltafen.mykotlinlib

import android.app.PendingIntent
import com.lantano.android.mediaservice.Host
import com.lantano.android.mediaservice.Hosted
import com.weltafen.mykotlinlib.service.IForegroundServiceNotification
import com.weltafen.mykotlinlib.service.MusicService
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
import org.robolectric.shadows.ShadowMediaPlayer

/** What the game does with the older version, through MediaService and its own MusicService. */
@RunWith(RobolectricTestRunner::class)
class MediaServiceTest : Hosted() {
    private lateinit var service: MusicService
    /**
     * Built but not set up, so the game can call setters, even StartBackgroundMusic, before the
     * activity starts.
     */
    private lateinit var controller: ActivityController<MediaService>
    private val game get() = controller.get()

    @Before
    fun host() {
        service = Host.bindable(MusicService::class.java)
        controller = Robolectric.buildActivity(MediaService::class.java)
    }

    private fun played() = (0 until game.GetPlayedPhrasesCount()).map { game.GetPlayedPhrasesIndex(it) }

    /**
     * Sets the category with the string list "1" as its third argument and then pauses, which
     * starts the phrases; each test sets the music and distance itself.
     */
    private fun inBackground() {
        game.SetCategory(phrases, "Calm", arrayListOf("1"), arrayListOf())
        game.SetIsBackgroundAvailable(true)
        controller.pause()
    }

    @Test
    fun startGoesForegroundBindsOnResumeAndAppliesWhatWasGivenBefore() {
        // Everything here, including starting the music, comes before setup; after setup, the
        // music is playing at 0.5 and the voice index is 2.
        game.StartBackgroundMusic(music)
        game.SetMusicVolume(0.5f)
        game.SetVoiceVolume(0.4f)
        game.SetPhrasesDistance(100)
        game.SetRepeatPhraseCount(2)
        game.SetCurrentVoiceIndex(2)
        controller.setup()

        val channel = notificationManager.getNotificationChannel(IForegroundServiceNotification.CHANNEL_ID)
        assertNotNull(channel)
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        assertEquals(IForegroundServiceNotification.CHANNEL_ID, shadowOf(service).lastForegroundNotification.channelId)
        assertEquals("(◕‿◕✿)", text)
        // The notification's tap intent reopens MediaService and is immutable.
        val open = shadowOf(notification.contentIntent)
        assertEquals(MediaService::class.java.name, open.savedIntent.component!!.className)
        assertTrue(open.flags and PendingIntent.FLAG_IMMUTABLE != 0)
        assertEquals(MusicService::class.java.name, shadowOf(Host.app).nextStartedService.component!!.className)

        assertTrue(player(music).isPlaying)
        assertEquals(0.5f, shadowOf(player(music)).leftVolume)
        assertEquals(2, game.GetCurrentPhraseIndex())
        game.SetCategory(phrases, "Calm", arrayListOf(), arrayListOf())
        game.SetIsBackgroundAvailable(true)
        controller.pause()
        Host.run(2000)
        assertEquals(0.4f, shadowOf(player(phrases[2])).leftVolume)
        // The default distance of 1000 ms would allow two phrases in two seconds.
        assertTrue(played().toString(), played().size >= 3)
        // As in the current version: index 2 plays first, then 0 twice for the repeat count of 2.
        assertEquals(listOf(2, 0, 0), played().take(3))
    }

    @Test
    fun backgroundMusicStartsPausesPlaysAndTakesItsVolume() {
        controller.setup()
        // Gives a looping player that follows pause and play, starts at volume 1 and takes the
        // music volume.
        game.StartBackgroundMusicLocal(music)

        val track = player(music)
        assertTrue(track.isPlaying)
        assertTrue(track.isLooping)
        game.PauseBackgroundMusic()
        assertFalse(track.isPlaying)
        game.PlayBackgroundMusic()
        assertTrue(track.isPlaying)
        assertEquals(1f, shadowOf(track).rightVolume)
        game.SetMusicVolume(0.3f)
        assertEquals(0.3f, shadowOf(track).rightVolume)
    }

    @Test
    fun categoryCyclesInTheBackgroundUntilResume() {
        controller.setup()
        game.StartBackgroundMusic(music)
        game.SetPhrasesDistance(100)
        game.SetRepeatPhraseCount(2)
        inBackground()

        assertEquals("Calm", text)
        game.SetVoiceVolume(0.6f)
        val first = player(phrases[0])
        // A voice volume set while in the background reaches the phrase player that is already
        // playing.
        assertEquals(0.6f, shadowOf(first).leftVolume)
        Host.run(1800)
        val played = played()
        assertTrue(played.toString(), played.size >= 4)
        // With a 100 ms distance and a repeat count of 2, the first four plays are 0, 2, 2, 0; by
        // then the first phrase's player has been released.
        assertEquals(listOf(0, 2, 2, 0), played.take(4))
        assertEquals(played.last(), game.GetCurrentPhraseIndex())
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)

        // The user comes back while the Timer thread starts a phrase.
        Host.whileAPhraseStarts { controller.resume() }
        // Resuming restores the fixed text, keeps the music playing and stops the cycle, so the
        // count holds for 600 ms.
        assertEquals("(◕‿◕✿)", text)
        assertTrue(player(music).isPlaying)
        val count = game.GetPlayedPhrasesCount()
        Host.run(600)
        assertEquals(count, game.GetPlayedPhrasesCount())
        game.ClearPlayedPhrasesList()
        assertEquals(0, game.GetPlayedPhrasesCount())
        game.SetCurrentVoiceIndex(1)
        assertEquals(1, game.GetCurrentPhraseIndex())

        // Turning background play off empties the caller's phrase list, so the next pause plays no
        // phrases and lets the music stop.
        game.SetIsBackgroundAvailable(false)
        assertTrue(phrases.isEmpty())
        controller.pause()
        Host.run(300)
        assertFalse(player(music).isPlaying)
        assertEquals(0, game.GetPlayedPhrasesCount())
    }

    @Test
    fun sleepTimerStopsThePhrasesAndPausesTheMusicAtItsAmount() {
        controller.setup()
        game.StartBackgroundMusic(music)
        game.SetTimerAmount(3f, 1f)
        inBackground()

        Host.run(3000)
        // After the 3 s amount, the music is paused and the notification shows the fixed text
        // again.
        assertEquals(3f, game.GetTimerTimeSpentValue())
        assertFalse(player(music).isPlaying)
        assertEquals("(◕‿◕✿)", text)
    }

    @Test
    fun endStopsTheServiceWhichRemovesItsNotificationAndReleasesThePlayersAndTheSleepTimer() {
        controller.setup()
        game.StartBackgroundMusic(music)
        // A sleep timer and background phrases are left running, so the teardown below can be seen
        // stopping them.
        game.SetTimerAmount(5f, 0f)
        inBackground()
        game.StopService()
        assertEquals(MusicService::class.java.name, shadowOf(Host.app).nextStoppedService.component!!.className)

        // Stopping and destroying the activity unbinds it, and by then the service has stopped
        // itself.
        controller.stop().destroy()
        assertTrue(game in shadowOf(Host.app).unboundServiceConnections)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Running the service's teardown by hand removes the notification, leaves the foreground
        // state and ends both players. It also halts the sleep timer, whose spent time no longer
        // grows.
        service.onDestroy()
        assertNull(notification)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(music)).state)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(phrases[2])).state)
        val spent = service.getTimeOffSpent()
        Host.run(1200)
        assertEquals(spent, service.getTimeOffSpent())
    }
}
