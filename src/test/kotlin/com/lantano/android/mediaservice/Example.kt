/*
 * Runs the plug-in's activity by hand under Robolectric, using audio files named on the command
 * line, and prints what happened. Each test first makes the service bindable, grants notifications
 * and registers each file's duration. It then builds the activity, starts the music and a
 * category, and pauses the activity so the phrases play in the background while the main looper
 * runs in real time. The first test drives the current activity and the second drives the older
 * MediaService, which is stopped through StopService at the end.
 */
package com.lantano.android.mediaservice

import com.weltafen.mykotlinlib.MediaService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: Android (Robolectric) starts the activity and binds its service, and these methods
 * play the Unity game, calling the activity's public methods. Run one with
 * mvn -q test -Dtest=Example#mediaServiceActivity -Dmusic=music.wav -Dphrases=a.wav,b.wav
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val music = System.getProperty("music")
    /**
     * The phrases property is required: without it, the split fails on null as soon as the class
     * is created.
     */
    private val phrases = ArrayList(System.getProperty("phrases").split(","))
    /**
     * Defaults to 12 seconds; a value that is not a whole number fails in toLong.
     */
    private val seconds = System.getProperty("seconds", "12").toLong()

    /**
     * Turns the first count played positions into phrase indices and file names. For example,
     * indices 1 and 0 over dir/a.wav and dir/b.wav print "1 (b.wav), 0 (a.wav)".
     */
    private fun played(count: Int, index: (Int) -> Int) =
        (0 until count).map { index(it) }.joinToString { "$it (${phrases[it].substringAfterLast('/')})" }

    @Test
    fun mediaServiceActivity() {
        // Registered before the activity is built, so the bind during setup receives this
        // service's binder.
        Host.bindable(MusicService::class.java)
        Host.allowNotifications()
        Host.decode(music, *phrases.toTypedArray())
        val controller = Robolectric.buildActivity(MediaServiceActivity::class.java).setup()
        val game = controller.get()

        game.StartBackgroundMusic(music)
        println("music playing: ${game.IsBackgroundPlaying()}, duration: ${game.GetBackgroundMusicDuration()} s")
        game.SetPhrasesDistance(500)
        game.SetCategory(phrases, "Example", arrayListOf(), arrayListOf())
        game.SetIsBackgroundAvailable(true)
        controller.pause()
        Host.run(seconds * 1000)
        println("paused for $seconds s, music at ${game.GetBackgroundMusicCurrentTime()} s")
        println("played phrases: ${played(game.GetPlayedPhrasesCount(), game::GetPlayedPhrasesIndex)}")
        println("current phrase index: ${game.GetCurrentPhraseIndex()}")
        controller.resume()
        println("resumed: music playing: ${game.IsBackgroundPlaying()}, voice playing: ${game.IsVoicePlaying()}")
    }

    @Test
    fun olderMediaService() {
        Host.bindable(com.weltafen.mykotlinlib.service.MusicService::class.java)
        Host.allowNotifications()
        Host.decode(music, *phrases.toTypedArray())
        val controller = Robolectric.buildActivity(MediaService::class.java).setup()
        val game = controller.get()

        game.StartBackgroundMusic(music)
        game.SetPhrasesDistance(500)
        game.SetCategory(phrases, "Example", arrayListOf(), arrayListOf())
        game.SetIsBackgroundAvailable(true)
        controller.pause()
        Host.run(seconds * 1000)
        println("paused for $seconds s")
        println("played phrases: ${played(game.GetPlayedPhrasesCount(), game::GetPlayedPhrasesIndex)}")
        println("current phrase index: ${game.GetCurrentPhraseIndex()}")
        controller.resume()
        println("resumed")
        game.StopService()
    }
}
