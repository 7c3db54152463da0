/*
 * Plays a list of sound URIs in order, one MediaPlayer at a time. Each next sound starts from the
 * previous one's completion listener, and the list can wrap to its start. playSequence first
 * silences everything, then starts index 0 and posts a stopper that ends the sequence after maxMs.
 * stopAll cancels that stopper and releases the current player, so whatever the call order, at
 * most one player remains.
 */
package app.platform

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper

/** Plays alarm sounds one after another on the main thread; one player sounds at a time. */
class AudioQueuePlayer private constructor() {

    companion object {
        val instance = AudioQueuePlayer()

        /** The player sounding now, null when silent; written under synchronized(instance). */
        @Volatile
        var primaryPlayer: MediaPlayer? = null
            private set
    }

    private val handler = Handler(Looper.getMainLooper())
    private val stopper = Runnable { stopAll() }

    fun playSequence(context: Context, alarmLevel: Boolean, maxMs: Long, voice: List<String>, loop: Boolean) {
        stopAll()
        play(context.applicationContext, alarmLevel, voice, 0, loop)
        // stopAll just removed any earlier stopper, so an old timeout cannot cut this sequence
        // short.
        handler.postDelayed(stopper, maxMs)
    }

    /** The sequence once, at most as long as startAlarm's default of 60 s. */
    fun playTone(context: Context, alarmLevel: Boolean, voice: List<String>) =
        playSequence(context, alarmLevel, 60_000L, voice, false)

    fun stopAll() {
        handler.removeCallbacks(stopper)
        synchronized(this) {
            primaryPlayer?.run {
                stop()
                release()
            }
            primaryPlayer = null
        }
    }

    private fun play(context: Context, alarmLevel: Boolean, voice: List<String>, index: Int, loop: Boolean) {
        val usage = if (alarmLevel) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION
        val player = MediaPlayer()
        player.setAudioAttributes(AudioAttributes.Builder().setUsage(usage).build())
        player.setDataSource(context, Uri.parse(voice[index]))
        player.setOnCompletionListener {
            // For voice [a, b], after a comes 1. After b comes 0 when looping, and otherwise -1,
            // which ends the sequence.
            val next = if (index + 1 < voice.size) index + 1 else if (loop) 0 else -1
            if (next < 0) stopAll() else play(context, alarmLevel, voice, next, loop)
        }
        player.prepare()
        player.start()
        // When the chain moves on, this releases the player that just completed.
        synchronized(this) {
            primaryPlayer?.release()
            primaryPlayer = player
        }
    }
}
