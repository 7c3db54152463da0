/*
 * Robolectric tests that drive the printing channel through Host and check the order-mode service
 * and its notification. The first test runs start, update, alarm, ack tap and stop in that order,
 * calling Host.services() after each step before asserting. The second shows that update and stop
 * alone still answer ok null yet start no service.
 */
package com.streetcart.app

import android.app.NotificationManager
import app.platform.AudioQueuePlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrderModeServiceTest {

    @Test
    fun orderModeShowsUpdatesAcksAndStops() {
        Host.start()
        assertEquals("ok true", Host.call("printing", "orderModeAvailable"))
        assertEquals("ok null", Host.call("printing", "startOrderMode", mapOf("title" to "Orders", "body" to "Open")))
        Host.services()
        assertTrue(OrderModeService.isRunning)
        // Expected strings read title / body with the action labels in brackets, which stay empty
        // until startAlarm supplies an ack label.
        assertEquals(listOf("Orders / Open []"), Host.notifications())

        Host.call("printing", "updateOrderMode", mapOf("body" to "2 new orders"))
        // Starting the alarm adds its ack label as the notification's one action.
        Host.call("printing", "startAlarm", mapOf("ack" to "Got it"))
        Host.services()
        assertEquals(listOf("Orders / 2 new orders [Got it]"), Host.notifications())

        // Tapping the ack action silences the alarm and takes the action away.
        val nm = Host.app.getSystemService(NotificationManager::class.java)
        // Sending the action's PendingIntent stands for the user tapping it.
        shadowOf(nm).allNotifications.single().actions.single().actionIntent.send()
        Host.services()
        assertNull(AudioQueuePlayer.primaryPlayer)
        assertEquals(listOf("Orders / 2 new orders []"), Host.notifications())

        Host.call("printing", "stopOrderMode")
        Host.services()
        assertFalse(OrderModeService.isRunning)
        assertEquals(emptyList<String>(), Host.notifications())
    }

    @Test
    fun updateAndStopWithoutOrderModeStartNoService() {
        Host.start()
        assertEquals("ok null", Host.call("printing", "updateOrderMode", mapOf("body" to "x")))
        assertEquals("ok null", Host.call("printing", "stopOrderMode"))
        assertNull(shadowOf(Host.app).nextStartedService)
    }
}
