/*
 * Drives the alarm player through the printing channel. As the one-second sounds play out, it
 * checks which URI and usage the current player has.
 */
package app.platform

import android.media.AudioAttributes
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import com.streetcart.app.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioQueuePlayerTest {

    /** Each sound lasts a second (Host). */
    private fun seconds(s: Double) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((s * 1000).toLong()))

    private fun playing(uri: String, usage: Int) {
        // Compares the player's data source with the URI resolved the same way.
        val player = shadowOf(AudioQueuePlayer.primaryPlayer)
        assertEquals(DataSource.toDataSource(Host.app, Uri.parse(uri)), player.dataSource)
        assertEquals(usage, player.audioAttributes.usage)
    }

    @Test
    fun alarmRingsUntilStopped() {
        Host.start()
        // A voice list holding only a blank entry ends up playing the system's default alarm URI.
        assertEquals("ok null", Host.call("printing", "startAlarm", mapOf("voice" to listOf(" "))))
        assertEquals("ok true", Host.call("printing", "alarmRinging"))
        playing(Settings.System.DEFAULT_ALARM_ALERT_URI.toString(), AudioAttributes.USAGE_ALARM)
        assertEquals("ok null", Host.call("printing", "stopAlarm"))
        assertEquals("ok false", Host.call("printing", "alarmRinging"))
    }

    @Test
    fun previewPlaysEachSoundInTurnThenEnds() {
        Host.start()
        Host.call("printing", "previewAlarm", mapOf("alarmLevel" to false, "voice" to listOf(" a ", "", "b")))
        playing("a", AudioAttributes.USAGE_NOTIFICATION)
        // "" is dropped and " a " is trimmed, so after one second the second sound, b, plays.
        seconds(1.0)
        playing("b", AudioAttributes.USAGE_NOTIFICATION)
        // At two seconds b has completed with no loop, so the sequence has stopped itself.
        seconds(1.0)
        assertEquals("ok false", Host.call("printing", "alarmRinging"))
    }

    @Test
    fun loopStartsOverUntilMaxSeconds() {
        Host.start()
        Host.call("printing", "startAlarm", mapOf("voice" to listOf("a", "b"), "loop" to true, "maxSeconds" to 3))
        // a plays from 0 to 1 s and b from 1 to 2 s, then a again from 2 s, so at 2.5 s the list
        // has wrapped.
        seconds(2.5)
        playing("a", AudioAttributes.USAGE_ALARM)
        // At 3.5 s the 3-second stopper has already run.
        seconds(1.0)
        assertEquals("ok false", Host.call("printing", "alarmRinging"))
    }
}
