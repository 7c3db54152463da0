/*
 * Runs the real MainActivity under Robolectric and plays the Dart side's part. Host restarts the
 * activity, sends method calls straight into the engine's messenger, feeds started service intents
 * to one OrderModeService, and advances real and looper time together. DartSide reads a script of
 * calls, waits and cache files, and runs each line through Host. It prints every answer, the cache
 * contents after each wait, any activities started and the notifications after service commands.
 */
package com.streetcart.app

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.platform.AudioQueuePlayer
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit

/** The host around the real MainActivity: Android's part, and the Dart side's calls. */
object Host {
    var controller: ActivityController<MainActivity>? = null
        private set
    private var service: ServiceController<OrderModeService>? = null
    val app get() = RuntimeEnvironment.getApplication()

    /** Starts MainActivity, sideloaded, [link] as its intent's data; every sound lasts a second. */
    fun start(link: String? = null): MainActivity {
        // Tears down the previous activity, service and sound, so each start begins from nothing.
        controller?.pause()?.destroy()
        service?.destroy()
        service = null
        AudioQueuePlayer.instance.stopAll()
        // Every sound the shadow player loads lasts 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // A null installing package is how a sideloaded app looks to installerPackage.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null)
        val action = if (link == null) Intent.ACTION_MAIN else Intent.ACTION_VIEW
        val intent = Intent(action, link?.let(Uri::parse), app, MainActivity::class.java)
        // setup() runs create, start and resume, so the trim task is already running when this
        // returns.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controller = it }.get()
    }

    /** Sends one call as the Dart side does; every answer it gets, joined by "; ". */
    fun call(channel: String, method: String, args: Map<String, Any?>? = null): String {
        val answers = mutableListOf<String>()
        val messenger = controller!!.get().flutterEngine!!.dartExecutor.binaryMessenger
        messenger.send("com.streetcart.app/$channel", MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { answers += "ok $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answers += "error $errorCode $errorMessage"
            }
            override fun notImplemented() { answers += "notImplemented" }
        })
        // Only answers given before send returns are captured, since the list is read right after
        // it.
        return answers.joinToString("; ")
    }

    /** Hands each started service intent to the one OrderModeService, as Android does; how many. */
    fun services(): Int {
        var count = 0
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return count
            // The first intent creates the service; later ones reuse it until it stops itself.
            val controller = service ?: Robolectric.buildService(OrderModeService::class.java, intent).create()
            service = controller.withIntent(intent).startCommand(0, ++count)
            // After a stop command the controller is destroyed and dropped, so a later start
            // builds a fresh service.
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
            }
        }
    }

    /** Lets [ms] go by on the wall clock and the main looper's clock together. */
    fun pass(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // The real sleep lets the trim coroutine on Dispatchers.Default run, while idleFor
            // runs main-looper work such as the sound stopper. pass(2000) takes about 200 such
            // steps.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
        }
    }

    /** The notifications showing, as "title / text [actions]". */
    fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map {
        "${it.extras.getString("android.title")} / ${it.extras.getString("android.text")} ${it.actions.orEmpty().map { a -> a.title }}"
    }
}

/**
 * The start example (README): `mvn -q test -Dtest=DartSide -Dcalls=FILE [-Dlink=URI]`. Each line of
 * FILE is `channel method {json arguments}`, `wait MS`, or `cache NAME MIB` (the Dart side writes
 * a file of that size into the app's cache folder).
 */
@RunWith(RobolectricTestRunner::class)
class DartSide {
    @Test
    fun run() {
        val cacheDir = Host.start(System.getProperty("link")).cacheDir
        File(System.getProperty("calls")).forEachLine { line ->
            val words = line.trim().split(" ", limit = 3)
            // A blank line trims and splits to one empty word and is skipped.
            when (words[0]) {
                "" -> return@forEachLine
                "wait" -> {
                    Host.pass(words[1].toLong())
                    println("$line -> cache: ${cacheDir.list()!!.sorted()}")
                }
                "cache" -> {
                    // "cache big 30" makes a sparse file of 30 shl 20 = 31,457,280 bytes.
                    RandomAccessFile(File(cacheDir, words[1]), "rw").use { it.setLength(words[2].toLong() shl 20) }
                    Thread.sleep(10) // the next file is newer
                }
                else -> {
                    @Suppress("UNCHECKED_CAST")
                    val args = words.getOrNull(2)?.let { plain(JSONObject(it)) } as Map<String, Any?>?
                    println("$line -> " + Host.call(words[0], words[1], args))
                }
            }
            // Drains every activity the line started; the elvis break ends the loop on null.
            while (true) println("  started activity: " + (shadowOf(Host.app).nextStartedActivity ?: break))
            // Notifications are printed only when the line started at least one service command.
            if (Host.services() > 0) println("  notifications: " + Host.notifications())
        }
    }

    /**
     * Turns parsed JSON into the Maps, Lists and nulls a method call carries; for example,
     * {"voice": ["a"]} becomes a map from voice to a one-item list.
     */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
