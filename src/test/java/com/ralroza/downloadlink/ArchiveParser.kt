package com.ralroza.downloadlink

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.AssetManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.content.pm.PackageManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * Stand-in for the phone's APK parser, set in robolectric.properties: the framework's own parser
 * reads the archive, without GET_SIGNATURES, since collecting signatures needs native code and JDK
 * internals that Robolectric lacks on the JVM.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ArchiveParser : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? =
        super.getPackageArchiveInfo(archiveFilePath, flags and PackageManager.GET_SIGNATURES.inv())

    @Implementation
    override fun getApplicationIcon(info: ApplicationInfo): Drawable {
        // The app's own icon comes from its loaded resources; any other package's icon has to be
        // read out of its archive.
        if (info.packageName == RuntimeEnvironment.getApplication().packageName) return super.getApplicationIcon(info)
        // A new AssetManager over the APK at sourceDir, reached by reflection because that
        // constructor and addAssetPath are hidden API; info.icon is a resource id inside that APK.
        val assets = AssetManager::class.java.getConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, info.sourceDir)
        val app = RuntimeEnvironment.getApplication().resources
        return Resources(assets, app.displayMetrics, app.configuration).getDrawable(info.icon, null)
    }
}
