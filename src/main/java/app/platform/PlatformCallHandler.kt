/*
 * Routes Flutter method-channel calls from the main activity to Android platform APIs, and the
 * constructor's mode picks which group of methods an instance answers. Mode 0 hands out the launch
 * deep link once, 1 works on the clipboard, 2 toggles recents screenshots, 3 covers update
 * installation, and 4 reports device and service state. Every other mode value drives order mode,
 * alarm audio, and the sound and Bluetooth settings screens. Most branches turn failures into
 * error codes or fallback values instead of throwing, and each sends its reply through the result
 * it was given.
 */
package app.platform

import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.verify.domain.DomainVerificationManager
import android.content.pm.verify.domain.DomainVerificationUserState
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import com.streetcart.app.MainActivity
import com.streetcart.app.OrderModeService

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Obsługa kanałów MethodChannel dla MainActivity; [mode] wybiera obsługiwany kanał. */
class PlatformCallHandler(
    val activity: MainActivity,
    val mode: Int
) : MethodChannel.MethodCallHandler {

    /**
     * Dispatches first on mode and then on call.method. An unknown method name within a group
     * answers notImplemented, so the caller can tell a missing method from a failed one.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (mode) {
            0 -> {
                // Zwracamy deep-link otwarcia (raz).
                when (call.method) {
                    "getInitialLink" -> {
                        // Returns the intent's data string only on the first call and null on
                        // every later call. Example: the first call yields the launch URI and the
                        // second yields null.
                        val uri = if (activity.initialLinkConsumed) null else activity.intent?.dataString
                        // The flag is set even when there was no intent or no data, so a launch
                        // without a link also uses up the single answer.
                        activity.initialLinkConsumed = true
                        result.success(uri)
                    }
                    else -> result.notImplemented()
                }
            }
            1 -> {
                // Clipboard:
                // - clearIfLabel: czyści clipboard TYLKO jeśli aktualny clip ma podany label (best-effort).
                try {
                    // Any throwable from these clipboard calls, including the cast of the system
                    // service, is reported as clipboard_failed with only the exception class name,
                    // not its message.
                    when (call.method) {
                        "setSensitive" -> {
                            // A missing text argument is answered with bad_args and returns at
                            // once, so setSensitiveClip is never called with null.
                            val text = call.argument<String>("text") ?: run {
                                result.error("bad_args", "text missing", null)
                                return
                            }
                            // Whatever setSensitiveClip returns is passed back to Dart unchanged.
                            result.success(activity.setSensitiveClip(text))
                        }
                        "clearIfLabel" -> {
                            // A null label makes the call a no-op that still answers
                            // success(null).
                            val label = call.argument<String>("label")
                            if (label != null) {
                                val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                // When nothing is on the clipboard or the clip has no label, cur
                                // is null and never equals a non-null label, so nothing is
                                // cleared.
                                val cur = cm.primaryClipDescription?.label?.toString()
                                if (cur == label) {
                                    // clearPrimaryClip exists only from API 28. Older releases
                                    // instead overwrite the clipboard with an empty plain-text
                                    // clip.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        cm.clearPrimaryClip()
                                    } else {
                                        cm.setPrimaryClip(ClipData.newPlainText("", ""))
                                    }
                                }
                            }
                            // Success is sent whether or not anything was cleared, so the caller
                            // cannot tell a match from a miss.
                            result.success(null)
                        }
                        else -> result.notImplemented()
                    }
                } catch (t: Throwable) {
                    result.error("clipboard_failed", t.javaClass.simpleName, null)
                }
            }
            2 -> {
                if (call.method == "setRecentsScreenshotEnabled") {
                    var applied = false
                    // Below API 33 the activity method is not called and the reply is false. True
                    // means the call ran without throwing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        try {
                            // A missing enabled argument defaults to true, which allows
                            // screenshots.
                            val enabled = call.argument<Boolean>("enabled") ?: true
                            activity.setRecentsScreenshotEnabled(enabled)
                            applied = true
                        } catch (t: Throwable) {
                            result.error("recents_failed", t.javaClass.simpleName, null)
                            // Returns right after the error so that success is not also sent for
                            // the same call.
                            return
                        }
                    }
                    result.success(applied)
                } else result.notImplemented()
            }
            3 -> {
                // Instalacja aktualizacji APK.
                try {
                    // VerificationException is caught before Throwable so that its message reaches
                    // Dart as verify_failed. Any other failure becomes installer_failed and
                    // carries only the class name.
                    when (call.method) {
                        "installInfo" -> {
                            // The sdk field is the running API level, and play is always false in
                            // this map.
                            result.success(mapOf(
                                Pair("installer", activity.installerPackage()),
                                Pair("sdk", Build.VERSION.SDK_INT),
                                Pair("play", false)
                            ))
                        }
                        "canInstall" -> {
                            // Below API 26 the check is skipped and true is returned. From API 26
                            // on, the answer is whether this package may request package installs.
                            val ok = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                                activity.packageManager.canRequestPackageInstalls()
                            result.success(ok)
                        }
                        "openInstallSettings" -> {
                            // The package: URI opens the unknown-sources screen for this app's own
                            // package rather than the general list.
                            val i = Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${activity.packageName}")
                            )
                            activity.startActivity(i)
                            result.success(null)
                        }
                        "install" -> {
                            // path and versionCode are passed as they are and may be null.
                            // versionCode is read as Number, so an Int or a Long from Dart both
                            // become Long; for example, 42 becomes 42L.
                            activity.installUpdate(call.argument<String>("path"), call.argument<Number>("versionCode")?.toLong())
                            // Success is replied only once installUpdate returns without throwing.
                            result.success(null)
                        }
                        else -> result.notImplemented()
                    }
                } catch (e: VerificationException) {
                    result.error("verify_failed", e.message, null)
                } catch (t: Throwable) {
                    result.error("installer_failed", t.javaClass.simpleName, null)
                }
            }
            4 -> {
                // Unlike modes 1, 3 and the default group, this group has no surrounding try, so
                // only failures caught inside each method become values.
                when (call.method) {
                    "playServicesAvailable" -> {
                        var available = false
                        try {
                            val pm = activity.packageManager
                            // The lookup throws when the Play services package is not installed,
                            // and the catch turns that into false. An installed but disabled
                            // package also yields false.
                            val appInfo = pm.getApplicationInfo("com.google.android.gms", 0)
                            available = appInfo.enabled
                        } catch (t: Throwable) {
                            available = false
                        }
                        result.success(available)
                    }
                    "openEmailApp" -> {
                        var opened = false
                        try {
                            // Builds a main-action selector for apps in the email category, then
                            // wraps it in a chooser that gets FLAG_ACTIVITY_NEW_TASK.
                            val selector = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
                            val chooser = Intent.createChooser(selector, null)
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            activity.startActivity(chooser)
                            opened = true
                        } catch (e: ActivityNotFoundException) {
                            opened = false
                        }
                        result.success(opened)
                    }
                    "getDeviceInfo" -> {
                        // ANDROID_ID may come back null, and then appears as a null androidId in
                        // the map.
                        val androidId = Settings.Secure.getString(
                            activity.contentResolver, Settings.Secure.ANDROID_ID
                        )
                        result.success(mapOf(
                            Pair("androidId", androidId),
                            Pair("brand", Build.BRAND),
                            Pair("manufacturer", Build.MANUFACTURER),
                            Pair("model", Build.MODEL),
                            Pair("release", Build.VERSION.RELEASE),
                            Pair("sdk", Build.VERSION.SDK_INT)
                        ))
                    }
                    "mapsReady" -> {
                        // Mapa może ruszyć tylko z niepustym kluczem Maps w metadanych aplikacji
                        // i z włączonymi usługami Google Play.
                        var ready = false
                        // The outer catch covers reading this app's own metadata, and the inner
                        // one covers the Play services lookup. Either failure leads to false.
                        try {
                            val pm = activity.packageManager
                            val appInfo = pm.getApplicationInfo(
                                activity.packageName,
                                PackageManager.GET_META_DATA
                            )
                            val meta = appInfo.metaData
                            val key = meta?.getString("com.google.android.geo.API_KEY")
                            // A missing or whitespace-only key leaves ready false without checking
                            // Play services. With a key present, ready equals whether that package
                            // is enabled.
                            if (key != null && !key.isBlank()) {
                                var gmsEnabled = false
                                try {
                                    val gmsInfo = pm.getApplicationInfo("com.google.android.gms", 0)
                                    gmsEnabled = gmsInfo.enabled
                                } catch (t: Throwable) {
                                    gmsEnabled = false
                                }
                                ready = gmsEnabled
                            }
                        } catch (t: Throwable) {
                            ready = false
                        }
                        result.success(ready)
                    }
                    "appLinkVerified" -> {
                        // Czy system zweryfikował (lub użytkownik wybrał) App Links dla hosta?
                        // Przed Androidem 12 (API 31) albo przy błędzie → null = nie wiemy.
                        val host = call.argument<String>("host")
                        // Null means unknown: the host argument was missing, the API level is
                        // below 31, or the lookup threw.
                        var verified: Boolean? = null
                        if (host != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            try {
                                val dvm = activity.getSystemService(
                                    DomainVerificationManager::class.java
                                )
                                val userState = dvm.getDomainVerificationUserState(activity.packageName)
                                // A null user state, or a host absent from the map, gives
                                // selfState null. That matches neither state, so the result is
                                // false rather than null.
                                val selfState = userState?.hostToStateMap?.get(host)
                                // Both VERIFIED and SELECTED count as true, and any other state
                                // yields false.
                                verified = selfState == DomainVerificationUserState.DOMAIN_STATE_VERIFIED ||
                                    selfState == DomainVerificationUserState.DOMAIN_STATE_SELECTED
                            } catch (t: Throwable) {
                                verified = null
                            }
                        }
                        result.success(verified)
                    }
                    else -> result.notImplemented()
                }
            }
            else -> {
                // Every mode value outside 0 to 4 lands here. Any throwable not caught inside a
                // method is reported as printing_failed with only the class name.
                try {
                    when (call.method) {
                        "orderModeAvailable" -> {
                            // Sprawdza, czy usługa Order Mode jest zadeklarowana w aplikacji.
                            var available = false
                            try {
                                // getServiceInfo throws when the service component is not
                                // declared, so reaching the next line means the service exists.
                                activity.packageManager.getServiceInfo(
                                    ComponentName(activity, OrderModeService::class.java), 0
                                )
                                available = true
                            } catch (t: Throwable) {
                                available = false
                            }
                            result.success(available)
                        }
                        "startOrderMode" -> {
                            // The start command is sent unconditionally, with printer defaulting
                            // to false when absent. Title, body and ack may each be null.
                            OrderModeNotifier.sendCommand(
                                activity,
                                "com.streetcart.app.ORDER_MODE_START",
                                call.argument<String>("title"),
                                call.argument<String>("body"),
                                call.argument<String>("ack"),
                                call.argument<Boolean>("printer") ?: false
                            )
                            result.success(null)
                        }
                        "stopOrderMode" -> {
                            // Audio is stopped first, whatever the service state. The stop command
                            // is sent only while OrderModeService reports itself running.
                            AudioQueuePlayer.instance.stopAll()
                            if (OrderModeService.isRunning) {
                                OrderModeNotifier.sendCommand(
                                    activity,
                                    "com.streetcart.app.ORDER_MODE_STOP",
                                    null,
                                    null,
                                    null,
                                    false
                                )
                            }
                            result.success(null)
                        }
                        "updateOrderMode" -> {
                            // When the service is not running, the update is dropped and success
                            // is still returned. The title slot is always null here.
                            if (OrderModeService.isRunning) {
                                OrderModeNotifier.sendCommand(
                                    activity,
                                    "com.streetcart.app.ORDER_MODE_UPDATE",
                                    null,
                                    call.argument<String>("body"),
                                    call.argument<String>("ack"),
                                    false
                                )
                            }
                            result.success(null)
                        }
                        "startAlarm" -> {
                            // Natywny dźwięk alarmu; maxSeconds ograniczone do 1–60 s (domyślnie 60 s).
                            val maxSeconds = call.argument<Number>("maxSeconds")?.toLong() ?: 60L
                            // The limit is clamped, then converted to milliseconds. Example:
                            // maxSeconds 0 gives 1000 ms, 90 gives 60000 ms, and 2.7 truncates to
                            // 2 and gives 2000 ms. alarmLevel defaults to true and loop defaults
                            // to false.
                            AudioQueuePlayer.instance.playSequence(
                                activity,
                                call.argument<Boolean>("alarmLevel") ?: true,
                                maxSeconds.coerceIn(1L, 60L) * 1000L,
                                OrderModeNotifier.normalizeVoice(call.argument<List<String>>("voice")),
                                call.argument<Boolean>("loop") ?: false
                            )
                            // Przy aktywnym Order Mode przekazujemy `ack` do usługi; inaczej jest ignorowany.
                            if (OrderModeService.isRunning) {
                                // This update carries only ack, with title and body left null, and
                                // it is sent after playback has been started.
                                OrderModeNotifier.sendCommand(
                                    activity,
                                    "com.streetcart.app.ORDER_MODE_UPDATE",
                                    null,
                                    null,
                                    call.argument<String>("ack"),
                                    false
                                )
                            }
                            result.success(null)
                        }
                        "stopAlarm" -> {
                            AudioQueuePlayer.instance.stopAll()
                            result.success(null)
                        }
                        "alarmRinging" -> {
                            // Czy alarm aktualnie dzwoni (istnieje odtwarzacz).
                            val playing: Boolean
                            // Reads primaryPlayer while holding the shared instance's monitor. The
                            // reply is true whenever a primary player exists.
                            synchronized(AudioQueuePlayer.instance) {
                                playing = AudioQueuePlayer.primaryPlayer != null
                            }
                            result.success(playing)
                        }
                        "previewAlarm" -> {
                            // Podgląd wybranego dźwięku alarmu.
                            AudioQueuePlayer.instance.playTone(
                                activity,
                                call.argument<Boolean>("alarmLevel") ?: true,
                                OrderModeNotifier.normalizeVoice(call.argument<List<String>>("voice"))
                            )
                            // Uses the same alarmLevel default and voice normalization as
                            // startAlarm, but calls playTone with no time limit or loop flag.
                            result.success(null)
                        }
                        "notificationVolume" -> {
                            // Snapshot głośności powiadomień i alarmu oraz trybu cichego.
                            val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                            // The volumes are raw stream indexes, not fractions of the maximum.
                            // silent is true only in RINGER_MODE_SILENT, so vibrate mode reports
                            // false.
                            result.success(mapOf(
                                Pair("notification", audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION)),
                                Pair("alarm", audio.getStreamVolume(AudioManager.STREAM_ALARM)),
                                Pair("silent", audio.ringerMode == AudioManager.RINGER_MODE_SILENT)
                            ))
                        }
                        "openSoundSettings" -> {
                            // Success follows once the settings activity has been started; a
                            // failure to start it goes to the outer catch.
                            activity.startActivity(Intent(Settings.ACTION_SOUND_SETTINGS))
                            result.success(null)
                        }
                        "openBluetoothSettings" -> {
                            activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                            result.success(null)
                        }
                        "requestEnableBluetooth" -> {
                            // Systemowe żądanie włączenia Bluetooth; przy błędzie otwieramy ustawienia Bluetooth.
                            try {
                                // If the enable request cannot be started, the Bluetooth settings
                                // screen opens instead. If that also throws, the outer catch
                                // answers printing_failed.
                                activity.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                            } catch (t: Throwable) {
                                activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                            }
                            result.success(null)
                        }
                        else -> result.notImplemented()
                    }
                } catch (t: Throwable) {
                    result.error("printing_failed", t.javaClass.simpleName, null)
                }
            }
        }
    }
}
