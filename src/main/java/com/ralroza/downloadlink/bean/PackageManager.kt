/*
 * Reads the package name from an APK file without installing it, returning null for a missing
 * file, a name without a case-insensitive .apk suffix, an unparsable archive or any exception. The
 * object shares its name with the platform class, so the platform flags are written fully
 * qualified.
 */
package com.ralroza.downloadlink.bean

import android.content.Context
import android.os.Build
import java.io.File

object PackageManager {
    /**
     * 核心方法：传入File类型的APK文件，返回包名（null=无效APK）
     */
    fun getApkPackageName(apkFile: File, context: Context): String? {
        // 边界条件1：文件不存在
        if (!apkFile.exists()) return null
        // 边界条件2：非apk文件（后缀过滤）
        if (!apkFile.name.endsWith(".apk", true)) return null

        val pm = context.packageManager
        return try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pm.getPackageArchiveInfo(
                    apkFile.absolutePath,
                    android.content.pm.PackageManager.GET_ACTIVITIES or android.content.pm.PackageManager.GET_SIGNATURES
                ) ?: return null
            } else {
                pm.getPackageArchiveInfo(apkFile.absolutePath, android.content.pm.PackageManager.GET_ACTIVITIES)
                    ?: return null
            }
            // 设置APK源码路径
            packageInfo.applicationInfo.sourceDir = apkFile.absolutePath
            packageInfo.applicationInfo.publicSourceDir = apkFile.absolutePath

            // 返回包名（有效值）
            packageInfo.packageName
        } catch (e: Exception) {
            e.printStackTrace()
            // A thrown exception is printed and gives the same null as an invalid APK, so callers
            // can't tell the two cases apart.
            null
        }
    }
}
