package com.ralroza.downloadlink

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What the phone does around the app under Robolectric: its package installer, time and taps. */
object Phone {
    /** Stand-in for the phone's package installer: an activity that views APK content URIs. */
    fun registerInstaller(context: Context) {
        val installer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
        val packageManager = shadowOf(context.packageManager)
        packageManager.addActivityIfNotPresent(installer)
        packageManager.addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("content")
            addDataType("application/vnd.android.package-archive")
        })
    }

    /** Lets 100 ms pass on the main looper, so posted work and a layout pass run. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    fun list(activity: Activity): RecyclerView = activity.findViewById(R.id.recycler_view)

    /** The rows on screen, top first, as (name, size). */
    fun rows(activity: Activity): List<Pair<String, String>> {
        val list = list(activity)
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.tv_apk_name).text.toString() to
                it.findViewById<TextView>(R.id.tv_apk_size).text.toString()
        }
    }

    /** Taps a button (R.id.btn_install or R.id.btn_delete) of row n, counted from 0. */
    fun tap(activity: Activity, n: Int, button: Int) {
        val list = list(activity)
        list.scrollToPosition(n)
        idle()
        list.findViewHolderForAdapterPosition(n)!!.itemView.findViewById<View>(button).performClick()
        idle()
    }
}
