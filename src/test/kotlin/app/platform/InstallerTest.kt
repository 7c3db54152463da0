/*
 * Installs test APKs through the installer channel. It checks that a good APK is committed to a
 * session and its status is handled, that each failed check is refused with its own message, and
 * the install info and settings calls.
 */
package app.platform

import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import com.streetcart.app.Host
import com.streetcart.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallerTest {

    private fun install(apk: String, versionCode: Long?) =
        Host.call("installer", "install", mapOf("path" to "target/aapt/$apk", "versionCode" to versionCode))

    private fun sessions() = Host.app.packageManager.packageInstaller.allSessions.size

    @Test
    fun goodApkIsCommittedAndItsStatusAnswered() {
        Host.start()
        assertEquals("ok null", install("update.apk", 2))
        assertEquals(1, sessions())
        // The committed session's status intent targets MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(Host.app).nextStartedActivity.component!!.className)
        // The status asks for the user's confirmation.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        val status = Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        // Delivers the status through onNewIntent, which starts the wrapped intent.
        Host.controller!!.newIntent(status.putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm, shadowOf(Host.app).nextStartedActivity)
    }

    @Test
    fun apkThatFailsItsChecksIsRefused() {
        Host.start()
        assertEquals("error verify_failed no APK at null", Host.call("installer", "install"))
        // A file that isn't an APK parses to null and gives the unreadable message.
        assertEquals("error verify_failed unreadable APK", install("../../pom.xml", null))
        assertEquals("error verify_failed package com.example.other is not com.streetcart.app", install("other.apk", null))
        // update.apk's versionCode is 2, so asking for 3 fails.
        assertEquals("error verify_failed versionCode 2 is not 3", install("update.apk", 3))
        // Every refusal came before createSession, so no session exists.
        assertEquals(0, sessions())
    }

    @Test
    fun installInfoAndSettings() {
        val pm = shadowOf(Host.start().packageManager)
        pm.setInstallSourceInfo(Host.app.packageName, "com.android.vending", "com.android.vending")
        // Reports the installer set just above and the test's SDK level, 35.
        assertEquals("ok {installer=com.android.vending, sdk=35, play=false}", Host.call("installer", "installInfo"))
        assertEquals("ok false", Host.call("installer", "canInstall"))
        pm.setCanRequestPackageInstalls(true)
        // canInstall follows the package manager's permission to request installs.
        assertEquals("ok true", Host.call("installer", "canInstall"))
        assertEquals("ok null", Host.call("installer", "openInstallSettings"))
        val settings = shadowOf(Host.app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        // The settings screen opens for this app's own package.
        assertEquals("package:com.streetcart.app", settings.dataString)
    }
}
