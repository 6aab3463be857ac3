/*
 * Launches the system package installer for an APK file, and converts colour strings from an RGBA
 * layout to the ARGB layout that Color.parseColor expects. On Android 8.0 and newer, installApk
 * and installationPermissions first check whether this app may request package installs. If it may
 * not, they open the unknown-sources settings screen and return without installing, so the caller
 * must call them again once the user allows it. Otherwise an ACTION_VIEW intent with the APK MIME
 * type is started. On Android 7.0 and newer the file is passed as a FileProvider content URI with
 * a read grant; on older versions it is passed as a file URI.
 */
package com.ralroza.downloadlink.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

class SystemUtils {
    companion object {

        val TAG: String = "SystemUtils"

        /**
         * 安装apk
         *
         * @param apkFile
         * @param context
         */
        fun installApk(apkFile: File, context: Context) {
            // A missing file returns silently, with no log and no settings redirect.
            if (!apkFile.exists()) return

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val hasInstallPermission = context.packageManager.canRequestPackageInstalls()
                if (!hasInstallPermission) {
                    // 将用户引导到安装未知应用程序的设置界面
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    // The package URI opens the settings screen for this app only, rather than the
                    // general list.
                    intent.data = Uri.parse("package:" + context.packageName)
                    // NEW_TASK lets the activity start even when the context is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    return
                }
            }

            // 安装apk
            val intent = Intent(Intent.ACTION_VIEW)
            try {
                val apkUri: Uri
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The authority must match a provider declared for this package; otherwise
                    // getUriForFile throws, and the catch below only logs the failure.
                    apkUri = FileProvider.getUriForFile(
                        context,
                        context.packageName + ".file_provider",
                        apkFile
                    )
                    // These grants let the receiving installer open the content URI, which it
                    // could not otherwise access.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                } else {
                    apkUri = Uri.fromFile(apkFile)
                }
                intent.setDataAndType(
                    apkUri,
                    "application/vnd.android.package-archive"
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                // Checking for a matching activity first avoids the exception that startActivity
                // throws when no handler exists.
                val resolvedActivity = context.packageManager.queryIntentActivities(
                    intent,
                    PackageManager.MATCH_DEFAULT_ONLY
                )
                if (resolvedActivity.isEmpty()) {
                    Log.d(TAG, "无法安装应用：没有找到合适的应用处理程序")
                } else {
                    context.startActivity(intent)
                }
            } catch (e: Exception) {
                // Failures are only printed and logged, so the caller gets no signal that
                // installation did not start.
                e.printStackTrace()
                Log.d(TAG, "安装失败：" + e.message)
            }
        }

        /**
         * 安装包
         * @param file File
         * @param context Context
         */
        fun installationPermissions(file: File, context: Context) {
            //判断Android8.0安装权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val hasInstallPermission = context.packageManager.canRequestPackageInstalls()
                if (!hasInstallPermission) {
                    //弹窗需要设置的权限
                    val intent =
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + context.packageName)
                        )
                    intent.putExtra(
                        "resultCode",
                        Manifest.permission.REQUEST_INSTALL_PACKAGES
                    )
                    context.startActivity(intent)
                } else {
                    if (file.exists()) {
                        Log.i(TAG, "installationPermissions: 2")
                    }
                    Log.i(TAG, "installationPermissions: 1")
                    // Once the permission is granted, installation goes ahead whether or not the
                    // file exists.
                    installAPK(context, file)
                }
            } else {
                //8.0以下不需要此项权限
                installAPK(context, file)
            }

        }

        /**
         * @param context
         * @param packageFile
         */
        fun installAPK(context: Context?, packageFile: File) {
            // The context is nullable. On Android 7.0 and newer the non-null assertion below
            // throws when it is null, while on older versions the null-safe call at the end simply
            // starts nothing.
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // This authority is fixed rather than derived from the package name, unlike the
                // one in installApk.
                val auth = "me.jessyan.autosize.file_provider"
                val data = FileProvider.getUriForFile(
                    context!!,
                    auth,
                    packageFile
                )
                intent.setDataAndType(
                    data,
                    "application/vnd.android.package-archive"
                )
            } else {
                intent.setDataAndType(
                    Uri.fromFile(packageFile),
                    "application/vnd.android.package-archive"
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context?.startActivity(intent)
        }

        // 将 #RRGGBBAA 转换为 #AARRGGBB 后解析
        fun colorFromRGBA(colorStr: String): Int {
            // Example: "#11223344" gives rgb "112233" and alpha "44", so "#44112233" is parsed. A
            // seven-character "#112233" yields an empty alpha and parses as opaque, while shorter
            // input throws an index exception.
            val rgb = colorStr.substring(1, 7)
            val alpha = colorStr.substring(7)
            return Color.parseColor("#$alpha$rgb")
        }

    }

}
