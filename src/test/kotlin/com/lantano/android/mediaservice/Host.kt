package com.lantano.android.mediaservice

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem

/** The host's part under Robolectric: what Android, the user and the device do for the plug-in. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Creates the real service and hands its binder to the activity's bindService. */
    fun <T : Service> bindable(serviceClass: Class<T>): T {
        val service = Robolectric.buildService(serviceClass).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, serviceClass), ComponentName(app, serviceClass), service.onBind(null))
        return service
    }

    /** The user allows notifications. */
    fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /** The device's media decoder: each file's duration, read from the file itself. */
    fun decode(vararg paths: String) {
        for (path in paths) {
            val format = AudioSystem.getAudioFileFormat(File(path))
            val ms = format.frameLength * 1000L / format.format.frameRate.toLong()
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), MediaInfo(ms.toInt(), 0))
        }
    }

    /** Keeps the main looper going in real time, as a device does. */
    fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** Takes the user's step while a Timer thread is creating a phrase's player, which waits up to 300 ms for it. */
    fun whileAPhraseStarts(step: () -> Unit) {
        val starting = CountDownLatch(1)
        val stepped = CountDownLatch(1)
        ShadowMediaPlayer.setCreateListener { _, _ -> starting.countDown(); stepped.await(300, TimeUnit.MILLISECONDS) }
        starting.await(5, TimeUnit.SECONDS)
        step()
        stepped.countDown()
    }

    /** Writes a silent 8 kHz mono WAV file of the given length, decoded as above. */
    fun wav(dir: File, name: String, ms: Int): String {
        val file = File(dir, name)
        val frames = 8L * ms
        val format = AudioFormat(8000f, 8, 1, true, false)
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(ByteArray(frames.toInt())), format, frames),
            AudioFileFormat.Type.WAVE, file)
        decode(file.path)
        return file.path
    }
}

/** What the tests of both versions share: a 5 s music track, three 200 ms phrases and the players made. */
abstract class Hosted {
    @get:Rule val folder = TemporaryFolder()

    val players = ArrayList<MediaPlayer>()
    lateinit var music: String
    lateinit var phrases: ArrayList<String>
    val notificationManager get() = Host.app.getSystemService(NotificationManager::class.java)!!
    val notification get() = shadowOf(notificationManager).getNotification(1)
    val text get() = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Before
    fun files() {
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        Host.allowNotifications()
        music = Host.wav(folder.root, "music.wav", 5000)
        phrases = arrayListOf(Host.wav(folder.root, "a.wav", 200), Host.wav(folder.root, "b.wav", 200),
            Host.wav(folder.root, "c.wav", 200))
    }

    /** The last player made for the file. */
    fun player(path: String) = players.last { shadowOf(it).dataSource == DataSource.toDataSource(path) }
}
