/*
 * Hosts the Flutter screen and wires each method channel to a call handler by mode. It is also the
 * platform side those handlers use: sensitive clipboard writes, installer lookup and APK updates.
 * Each resume starts a fresh cache-trim task over cacheDir, which is paused on pause and cancelled
 * on destroy. An update is checked, copied into a PackageInstaller session and committed with a
 * PendingIntent back to this activity. onNewIntent then starts the system's confirmation screen
 * when the session asks for one.
 */
package com.streetcart.app

import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import java.io.File

import app.memory.CacheConfig
import app.memory.MemoryMonitor
import app.memory.MemoryTrimTask
import app.memory.TrimPolicy
import app.platform.PlatformCallHandler
import app.platform.VerificationException

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    companion object {
        /** Channel names in the order of PlatformCallHandler's modes. */
        private val CHANNELS = listOf("deeplink", "clipboard", "privacy", "installer", "platform", "printing")
        private const val SENSITIVE_LABEL = "streetcart-sensitive"
        /**
         * Time pressure reaches 0.5 after ten seconds, and the limit is 64 x 1024 x 1024 =
         * 67,108,864 bytes.
         */
        private val CACHE = CacheConfig(10_000L, 64L * 1024 * 1024)
    }

    /** Set once getInitialLink has answered. */
    var initialLinkConsumed = false
    private lateinit var memoryMonitor: MemoryMonitor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        memoryMonitor = MemoryMonitor(this)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // The list index is the mode, so "installer" at index 3 gets mode 3; reordering CHANNELS
        // changes which mode serves each name.
        CHANNELS.forEachIndexed { mode, name ->
            MethodChannel(messenger, "com.streetcart.app/$name").setMethodCallHandler(PlatformCallHandler(this, mode))
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume builds a new task, and MemoryMonitor.start cancels the previous job, so
        // trims from repeated resumes never stack.
        memoryMonitor.start(MemoryTrimTask(CACHE, memoryMonitor, cacheDir, TrimPolicy(cacheDir, CACHE.maxCacheBytes)))
    }

    override fun onPause() {
        // Only raises isPaused; the job keeps its coroutine until a later start or onDestroy
        // cancels it.
        memoryMonitor.pause()
        super.onPause()
    }

    override fun onDestroy() {
        memoryMonitor.stop()
        super.onDestroy()
    }

    /** The installer's status: a pending user action opens the system's confirmation screen. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A missing status reads as STATUS_FAILURE, so an ordinary intent with no extras does
        // nothing here.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { startActivity(it) }
        }
    }

    /** Puts [text] on the clipboard marked sensitive and returns the clip's label for clearIfLabel. */
    fun setSensitiveClip(text: String): String {
        val clip = ClipData.newPlainText(SENSITIVE_LABEL, text)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            clip.description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        }
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(clip)
        return SENSITIVE_LABEL
    }

    /** The package that installed this app, null when sideloaded. */
    fun installerPackage(): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            packageManager.getInstallSourceInfo(packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            packageManager.getInstallerPackageName(packageName)
        }

    /** Checks the APK at [path], then hands it to a PackageInstaller session that reports back here. */
    fun installUpdate(path: String?, versionCode: Long?) {
        val file = path?.let(::File)
        // A null path gives "no APK at null". Every check throws before any session is created, so
        // a refused APK leaves no session behind.
        if (file == null || !file.isFile) throw VerificationException("no APK at $path")
        val info = packageManager.getPackageArchiveInfo(file.path, 0)
            ?: throw VerificationException("unreadable APK")
        if (info.packageName != packageName) {
            throw VerificationException("package ${info.packageName} is not $packageName")
        }
        @Suppress("DEPRECATION")
        val apkVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        // A null versionCode skips this check.
        if (versionCode != null && apkVersion != versionCode) {
            throw VerificationException("versionCode $apkVersion is not $versionCode")
        }
        val installer = packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // The session id is also the PendingIntent's request code below, so each session's status
        // intent is distinct.
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            session.openWrite("update.apk", 0, file.length()).use { out ->
                file.inputStream().use { it.copyTo(out) }
                // Flushes the copied bytes to storage before the session is committed.
                session.fsync(out)
            }
            // Mutable, so that the system can add the status.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val status = PendingIntent.getActivity(this, id, Intent(this, MainActivity::class.java), flags)
            session.commit(status.intentSender)
        }
    }
}
