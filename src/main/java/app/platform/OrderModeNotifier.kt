/*
 * Builds the intent that carries a command, with its title, body, acknowledge label and printer
 * flag, to the Order Mode service, and cleans up lists of sound URIs.
 */
package app.platform

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

import com.streetcart.app.OrderModeService

/** Sends Order Mode commands to [OrderModeService] and prepares alarm voice lists. */
object OrderModeNotifier {

    fun sendCommand(context: Context, action: String, title: String?, body: String?, ack: String?, printer: Boolean) {
        // Null extras are put in as null strings; the service's update command treats a null body
        // or ack as unchanged.
        val intent = Intent(context, OrderModeService::class.java).setAction(action)
            .putExtra("title", title)
            .putExtra("body", body)
            .putExtra("ack", ack)
            .putExtra("printer", printer)
        // Only the start command may come while the app has no foreground service yet.
        if (action == OrderModeService.ACTION_START && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and later the service then has to call startForeground, which its start
            // command does.
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    /** Trimmed sound URIs without blank ones; the system's default alarm sound when none remain. */
    fun normalizeVoice(voice: List<String>?): List<String> =
        voice.orEmpty().map { it.trim() }.filter { it.isNotEmpty() }
            .ifEmpty { listOf(Settings.System.DEFAULT_ALARM_ALERT_URI.toString()) }
}
