/*
 * Runs Order Mode as a foreground service. Start records the title, body and acknowledge label and
 * puts up an ongoing low-importance notification. Update changes the body or label in place. Ack
 * silences the shared alarm player and drops the label's button. Stop removes the notification and
 * ends the service. Every command rebuilds the notification from the three fields, so they are the
 * only state kept between commands; isRunning is raised on start and lowered in onDestroy.
 */
package com.streetcart.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import app.platform.AudioQueuePlayer

/** Foreground service that keeps Order Mode alive with an ongoing notification. */
class OrderModeService : Service() {

    companion object {
        const val ACTION_START = "com.streetcart.app.ORDER_MODE_START"
        const val ACTION_UPDATE = "com.streetcart.app.ORDER_MODE_UPDATE"
        const val ACTION_STOP = "com.streetcart.app.ORDER_MODE_STOP"
        const val ACTION_ACK = "com.streetcart.app.ORDER_MODE_ACK"
        private const val CHANNEL_ID = "order_mode"
        private const val NOTIFICATION_ID = 1

        @Volatile
        var isRunning = false
            private set
    }

    private var title: String? = null
    private var body: String? = null
    private var ack: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // A null intent or an unknown action changes nothing and still returns START_NOT_STICKY.
        when (intent?.action) {
            ACTION_START -> {
                isRunning = true
                title = intent.getStringExtra("title")
                body = intent.getStringExtra("body")
                ack = intent.getStringExtra("ack")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // connectedDevice keeps a Bluetooth printer reachable.
                    var type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    if (intent.getBooleanExtra("printer", false)) {
                        // With the printer flag the type is dataSync or connectedDevice; without
                        // it, dataSync alone.
                        type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                    }
                    startForeground(NOTIFICATION_ID, notification(nm), type)
                } else {
                    startForeground(NOTIFICATION_ID, notification(nm))
                }
            }
            // The title is never changed here; only start sets it.
            ACTION_UPDATE -> {
                // A null body or ack leaves the one shown.
                intent.getStringExtra("body")?.let { body = it }
                intent.getStringExtra("ack")?.let { ack = it }
                nm.notify(NOTIFICATION_ID, notification(nm))
            }
            ACTION_ACK -> {
                AudioQueuePlayer.instance.stopAll()
                // With ack null, notification() adds no action button.
                ack = null
                nm.notify(NOTIFICATION_ID, notification(nm))
            }
            ACTION_STOP -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // STOP_FOREGROUND_REMOVE takes the notification down together with the
                    // foreground state.
                    stopForeground(STOP_FOREGROUND_REMOVE)
                } else {
                    @Suppress("DEPRECATION")
                    stopForeground(true)
                }
                stopSelf()
            }
        }
        // After the process is killed, the system does not recreate the service to redeliver a
        // command.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        isRunning = false
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    private fun notification(nm: NotificationManager): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists makes no second channel, so this can run
            // on every rebuild.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.order_mode), NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            Notification.Builder(this)
        }
        // Tapping the notification opens MainActivity.
        val open = Intent(this, MainActivity::class.java)
        builder.setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
        ack?.let {
            val stop = Intent(this, OrderModeService::class.java).setAction(ACTION_ACK)
            // The button's PendingIntent delivers ACTION_ACK to this service, and the button is
            // labelled with the ack text.
            val pending = PendingIntent.getService(this, 1, stop, PendingIntent.FLAG_IMMUTABLE)
            builder.addAction(Notification.Action.Builder(0, it, pending).build())
        }
        return builder.build()
    }
}
