package com.lantano.android.mediaservice

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BuildAndStartTest {
    @Test
    fun boundServiceRunsInForegroundUnderTheAppName() {
        val service = Host.bindable(MusicService::class.java)
        Robolectric.buildActivity(MediaServiceActivity::class.java).setup()

        val shadow = shadowOf(service)
        assertEquals(1, shadow.lastForegroundNotificationId)
        assertEquals(Host.app.getString(R.string.app_name),
            shadow.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
    }
}
