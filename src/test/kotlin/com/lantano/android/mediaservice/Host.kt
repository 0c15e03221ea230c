package com.lantano.android.mediaservice

import android.Manifest
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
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
