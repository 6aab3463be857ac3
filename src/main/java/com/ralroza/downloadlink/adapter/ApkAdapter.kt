/*
 * Shows APK entries in a RecyclerView, one row per entry, with name, size text, an icon read from
 * the APK at the entry's path, and install and delete buttons that pass the entry to the caller's
 * lambdas. The adapter keeps its own list, filled from the constructor argument and replaced whole
 * by setList, which redraws every row. The icon is parsed from the archive on every bind and falls
 * back to a bundled drawable when no bitmap can be read.
 */
package com.ralroza.downloadlink.adapter

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.ralroza.downloadlink.R
import com.ralroza.downloadlink.bean.AppList
import java.io.File

class ApkAdapter(
    initialList: List<AppList>,
    private val onInstallClick: (AppList) -> Unit,
    private val onDeleteClick: (AppList) -> Unit
) : RecyclerView.Adapter<ApkAdapter.ApkViewHolder>() {

    /**
     * Holds its own copy of the entries, so changes to the caller's list don't reach the rows;
     * setList is the only way to change them.
     */
    private val appLists = mutableListOf<AppList>()

    init {
        appLists.addAll(initialList)
    }

    inner class ApkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivIcon: ShapeableImageView = itemView.findViewById(R.id.iv_apk_icon)
        val tvName: TextView = itemView.findViewById(R.id.tv_apk_name)
        val tvSize: TextView = itemView.findViewById(R.id.tv_apk_size)
        val btnInstall: TextView = itemView.findViewById(R.id.btn_install)
        val btnDelete: TextView = itemView.findViewById(R.id.btn_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ApkViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_apk_info, parent, false)
        return ApkViewHolder(view)
    }

    override fun onBindViewHolder(holder: ApkViewHolder, position: Int) {
        val app = appLists[position]
        holder.tvName.text = app.name
        holder.tvSize.text = app.size

        // 加载真实APK图标
        val apkFile = File(app.path)
        // The archive is parsed on each bind on the binding thread, so scrolling a row back into
        // view reads the file again.
        val icon = getApkIcon(apkFile, holder.tvName.context.packageManager)
        if (icon != null) {
            holder.ivIcon.setImageBitmap(icon)
        } else {
            // Used whenever getApkIcon returns null: the file can't be parsed, an exception is
            // thrown, or the icon isn't a BitmapDrawable (for example a vector or adaptive icon).
            holder.ivIcon.setImageResource(R.drawable.group_9695)
        }

        // 事件回调执行方法
        holder.btnInstall.setOnClickListener { onInstallClick(app) }
        // Both listeners capture the entry bound here and are replaced on every bind, so a
        // recycled row calls back with its current entry.
        holder.btnDelete.setOnClickListener { onDeleteClick(app) }
    }

    override fun getItemCount(): Int = appLists.size

    /**
     * 直接解析APK获取图标，非位图图标返回null
     */
    private fun getApkIcon(apkFile: File, packageManager: PackageManager): Bitmap? {
        return try {
            // On API 28 and above signature data is requested as well; in either branch a null
            // archive result makes the whole function return null.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager.getPackageArchiveInfo(
                    apkFile.absolutePath,
                    PackageManager.GET_ACTIVITIES or PackageManager.GET_SIGNATURES
                ) ?: return null
            } else {
                packageManager.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_ACTIVITIES)
                    ?: return null
            }

            // 设置APK源码路径，以便加载其资源
            packageInfo.applicationInfo.sourceDir = apkFile.absolutePath
            packageInfo.applicationInfo.publicSourceDir = apkFile.absolutePath

            // The icon comes from the APK's own resources, which only works because both source
            // paths were pointed at the file just above.
            val icon = packageManager.getApplicationIcon(packageInfo.applicationInfo)
            (icon as? BitmapDrawable)?.bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception is printed and turned into null, so the caller shows the fallback
            // icon.
            null
        }
    }

    /**
     * 焕新列表
     */
    fun setList(list: List<AppList>) {
        appLists.clear()
        appLists.addAll(list)
        // Notifies a full refresh, so every visible row rebinds and parses its APK again.
        notifyDataSetChanged()
    }
}
