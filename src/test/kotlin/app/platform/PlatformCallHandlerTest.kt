/*
 * Calls each channel the way the Dart side does and checks the answers and side effects. The cases
 * are a deep link given only once, a sensitive clip cleared only by its own label, device and
 * service checks, and app link states read from a proxied domain verification service. Stream
 * volumes and settings screens opened by intent are covered too. An unknown method answers
 * notImplemented.
 */
package app.platform

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.verify.domain.DomainVerificationUserState
import android.content.pm.verify.domain.IDomainVerificationManager
import android.media.AudioManager
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import com.streetcart.app.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.lang.reflect.Proxy
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PlatformCallHandlerTest {

    /**
     * Pops the next started activity, so each check sees the one opened by the call just before
     * it.
     */
    private fun started() = shadowOf(Host.app).nextStartedActivity

    @Test
    fun initialLinkIsGivenOnce() {
        Host.start("streetcart://order/42")
        assertEquals("ok streetcart://order/42", Host.call("deeplink", "getInitialLink"))
        // The first answer consumed the link, so the second one is null.
        assertEquals("ok null", Host.call("deeplink", "getInitialLink"))
    }

    @Test
    fun sensitiveClipIsClearedOnlyForItsOwnLabel() {
        val cm = Host.start().getSystemService(ClipboardManager::class.java)
        // Without text the call fails with bad_args and sets nothing.
        assertEquals("error bad_args text missing", Host.call("clipboard", "setSensitive"))
        // The answer's value is the label, kept so the clip can be cleared later.
        val label = Host.call("clipboard", "setSensitive", mapOf("text" to "1234")).removePrefix("ok ")
        assertTrue(cm.primaryClipDescription!!.extras.getBoolean("android.content.extra.IS_SENSITIVE"))
        // A label that differs from the clip's leaves the clip in place.
        assertEquals("ok null", Host.call("clipboard", "clearIfLabel", mapOf("label" to "other")))
        assertEquals("1234", cm.primaryClip!!.getItemAt(0).text)
        assertEquals("ok null", Host.call("clipboard", "clearIfLabel", mapOf("label" to label)))
        assertFalse(cm.hasPrimaryClip())
    }

    @Test
    fun recentsScreenshotSettingIsApplied() {
        Host.start()
        assertEquals("ok true", Host.call("privacy", "setRecentsScreenshotEnabled", mapOf("enabled" to false)))
    }

    @Test
    fun deviceInfoNamesTheDevice() {
        Host.start()
        val info = Host.call("platform", "getDeviceInfo")
        // The Android ID varies, so only the start and the fixed release and SDK tail are checked.
        assertTrue(info, info.startsWith("ok {androidId=") && info.endsWith("release=15, sdk=35}"))
    }

    @Test
    fun playServicesAndMapsNeedAnEnabledGmsAndAKey() {
        val pm = shadowOf(Host.start().packageManager)
        assertEquals("ok false", Host.call("platform", "playServicesAvailable"))
        val gms = ApplicationInfo().apply { packageName = "com.google.android.gms" }
        // Installing a package with that name is enough to count as available.
        pm.installPackage(PackageInfo().apply { packageName = gms.packageName; applicationInfo = gms })
        assertEquals("ok true", Host.call("platform", "playServicesAvailable"))
        assertEquals("ok false", Host.call("platform", "mapsReady"))
        val key = Bundle().apply { putString("com.google.android.geo.API_KEY", " ") }
        pm.getInternalMutablePackageInfo(Host.app.packageName).applicationInfo!!.metaData = key
        // A key that is only a space still makes mapsReady false.
        assertEquals("ok false", Host.call("platform", "mapsReady"))
        // key is the same Bundle set as metaData above, so this edit reaches it without setting it
        // again.
        key.putString("com.google.android.geo.API_KEY", "k")
        assertEquals("ok true", Host.call("platform", "mapsReady"))
        // Disabling the package makes both answers false, so mapsReady also needs that package
        // enabled.
        pm.getInternalMutablePackageInfo(gms.packageName).applicationInfo!!.enabled = false
        assertEquals("ok false", Host.call("platform", "playServicesAvailable"))
        assertEquals("ok false", Host.call("platform", "mapsReady"))
    }

    @Test
    fun emailAppOpensThroughAChooser() {
        Host.start()
        assertEquals("ok true", Host.call("platform", "openEmailApp"))
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an intent whose selector carries the email-app category.
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.selector!!.hasCategory(Intent.CATEGORY_APP_EMAIL))
    }

    @Test
    fun appLinkVerificationReadsTheHostState() {
        val states = mapOf("streetcart.app" to DomainVerificationUserState.DOMAIN_STATE_VERIFIED, "b.app" to 0)
        // A dynamic proxy implements the binder interface. Only getDomainVerificationUserState
        // answers, with a state built from the host map; every other method returns null.
        val dvm = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IDomainVerificationManager::class.java)) { _, m, args ->
            if (m.name != "getDomainVerificationUserState") null
            else DomainVerificationUserState(UUID.randomUUID(), args[0] as String, Process.myUserHandle(), true, states)
        } as IDomainVerificationManager
        // It is registered before Host.start, so the activity's DomainVerificationManager reaches
        // this proxy.
        ShadowServiceManager.addBinderService(Context.DOMAIN_VERIFICATION_SERVICE, IDomainVerificationManager::class.java, dvm)
        Host.start()
        assertEquals("ok true", Host.call("platform", "appLinkVerified", mapOf("host" to "streetcart.app")))
        // Any state other than verified answers false.
        assertEquals("ok false", Host.call("platform", "appLinkVerified", mapOf("host" to "b.app")))
        assertEquals("ok null", Host.call("platform", "appLinkVerified"))
    }

    @Test
    fun notificationVolumeReportsStreamsAndSilence() {
        val audio = Host.start().getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0)
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        assertEquals("ok {notification=0, alarm=3, silent=true}", Host.call("printing", "notificationVolume"))
    }

    @Test
    fun settingsScreensOpen() {
        Host.start()
        assertEquals("ok null", Host.call("printing", "openSoundSettings"))
        assertEquals(Settings.ACTION_SOUND_SETTINGS, started().action)
        assertEquals("ok null", Host.call("printing", "openBluetoothSettings"))
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started().action)
        assertEquals("ok null", Host.call("printing", "requestEnableBluetooth"))
        assertEquals("android.bluetooth.adapter.action.REQUEST_ENABLE", started().action)
        // A method the printing channel doesn't know answers notImplemented rather than an error.
        assertEquals("notImplemented", Host.call("printing", "other"))
    }
}
