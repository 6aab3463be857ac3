package com.ralroza.downloadlink

import android.content.Intent
import android.provider.Settings
import com.ralroza.downloadlink.bean.PackageManager
import com.ralroza.downloadlink.bean.WhiteListConfig
import com.ralroza.downloadlink.utils.SystemUtils
import com.ralroza.downloadlink.utils.WhiteListManager
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InstallTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Same path WhiteListManager uses, so text written here before the activity starts is what the
     * app reads.
     */
    private val whiteListFile = File(app.getExternalFilesDir(null), "whitelist.json")
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Runs at construction; JUnit builds a new instance for each test, so each test gets its own
     * copy of the resource in the fresh cache folder.
     */
    private val apk = File(app.cacheDir, "tiny.apk").apply { writeBytes(ClassLoader.getSystemResource("tiny.apk").readBytes()) }

    @Before
    fun forgetFileProviderRoots() {
        // FileProvider keeps each authority's roots for the life of the process, and every
        // Robolectric test has new folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun tearDown() {
        // The controller is null in tests that never call startAndUpload, so the safe calls skip
        // teardown there.
        controller?.pause()?.stop()?.destroy()
    }

    /** Starts the app with the given whitelist.json, installs allowed, and uploads tiny.apk. */
    private fun startAndUpload(whiteList: String?): MainActivity {
        // Null leaves the file absent, so the app writes its default settings at start;
        // withWhitelistOffInstallGoesToInstaller checks that text.
        whiteList?.let { whiteListFile.writeText(it) }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Phone.registerInstaller(app)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        Browser.upload(apk, "tiny.apk", "8 KB")
        // Lets the upload's posted work run so row 0 exists before any tap.
        Phone.idle()
        return controller!!.get()
    }

    private fun tapInstall(activity: MainActivity): Intent? {
        Phone.tap(activity, 0, R.id.btn_install)
        // Null when the tap started nothing, as in the unlisted-package case.
        return shadowOf(app).nextStartedActivity
    }

    private fun assertInstallerIntent(intent: Intent?, authority: String) {
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("content://$authority/upload_files/tiny.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("com.android.packageinstaller", app.packageManager.resolveActivity(intent, 0)!!.activityInfo.packageName)
    }

    @Test
    fun withWhitelistOffInstallGoesToInstaller() {
        val activity = startAndUpload(null)
        // The exact JSON of a default WhiteListConfig, written because no file existed when the
        // app started.
        assertEquals("""{"enabled":false,"whitelist":[]}""", whiteListFile.readText())
        assertInstallerIntent(tapInstall(activity), "com.ralroza.downloadlink.file_provider")
    }

    @Test
    fun withWhitelistOnListedPackageInstalls() {
        val activity = startAndUpload("""{"enabled":true,"whitelist":["com.example.tiny"]}""")
        assertInstallerIntent(tapInstall(activity), "com.ralroza.downloadlink.file_provider")
    }

    @Test
    fun withWhitelistOnUnlistedPackageShowsPopupForItsTime() {
        val activity = startAndUpload("""{"enabled":true,"whitelist":["com.example.other"]}""")
        // The unlisted package must not reach the installer, so no activity is started.
        assertNull(tapInstall(activity))
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        assertEquals("安装失败", popup.contentView.findViewById<android.widget.TextView>(R.id.view_text_msg).text)
        // After 1200 ms of main-looper time the popup must be gone, so its display time has to
        // stay below that bound.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertFalse(popup.isShowing)
    }

    @Test
    fun withoutPermissionInstallOpensSettings() {
        val activity = startAndUpload(null)
        // Permission is withdrawn only after the upload, so the tap itself meets the refusal and
        // opens the settings page instead.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val intent = tapInstall(activity)!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:com.ralroza.downloadlink", intent.data.toString())
    }

    @Test
    fun whiteListFileMissingOrBrokenGivesDefaults() {
        // No startAndUpload here, and each test has new folders, so whitelist.json does not exist
        // yet.
        val manager = WhiteListManager(app)
        assertEquals(WhiteListConfig(), manager.getWhiteListContent())
        whiteListFile.writeText("{not json")
        // initWhiteList leaves an existing file alone even when it is broken, so the parse failure
        // must fall back to the default.
        manager.initWhiteList()
        assertEquals(WhiteListConfig(), manager.getWhiteListContent())
    }

    @Test
    fun packageNameIsReadOnlyFromExistingApkFiles() {
        assertEquals("com.example.tiny", PackageManager.getApkPackageName(apk, app))
        assertNull(PackageManager.getApkPackageName(File(app.cacheDir, "missing.apk"), app))
        // The bytes are a valid archive, but the test expects null under a .zip name.
        assertNull(PackageManager.getApkPackageName(apk.copyTo(File(app.cacheDir, "tiny.zip")), app))
        // An .apk name on bytes that are not an archive must also give null.
        assertNull(PackageManager.getApkPackageName(File(app.cacheDir, "text.apk").apply { writeText("text") }, app))
    }

    @Test
    fun otherSystemUtilsCalls() {
        val activity = startAndUpload(null)
        // Where the upload landed: the Download external folder, then upload_files, matching the
        // content URI path in the button case.
        val uploaded = File(app.getExternalFilesDir("Download"), "upload_files/tiny.apk")
        SystemUtils.installationPermissions(uploaded, activity)
        // Called directly, SystemUtils is expected to use a different FileProvider authority than
        // the install button does.
        assertInstallerIntent(shadowOf(app).nextStartedActivity, "me.jessyan.autosize.file_provider")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        SystemUtils.installationPermissions(uploaded, activity)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // The hex is read as RRGGBBAA and returned as ARGB: "#11223380" has alpha 0x80 and RGB
        // 112233, giving 0x80112233.
        assertEquals(0x80112233.toInt(), SystemUtils.colorFromRGBA("#11223380"))
    }
}
