package com.ralroza.downloadlink

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * The start (README): App and MainActivity under Robolectric, as Android starts them, kept running
 * until `quit` or the end of input. Not a test; surefire's name patterns pass it over.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun run() {
        // The phone's file system is new at every start: -Dwhitelist=FILE puts FILE in place of
        // the app's whitelist.json, as a user would edit it on the phone.
        System.getProperty("whitelist")?.let {
            // The true argument overwrites any whitelist.json already there.
            File(it).copyTo(File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "whitelist.json"), true)
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val app = shadowOf(activity.application)
        Phone.registerInstaller(activity)
        println("The app shows ${activity.findViewById<TextView>(R.id.ip_text).text}")
        println("This machine reaches the same server at http://127.0.0.1:8888")
        println("Type: install N, delete N, allow (allow installs from this app), quit")
        val lines = LinkedBlockingQueue<String>()
        // A daemon thread, so a readLine still blocked on input cannot keep the JVM alive. At end
        // of input it queues quit, so closing stdin ends the loop.
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach(lines::put)
            lines.put("quit")
        }
        var shown: List<Pair<String, String>>? = null
        while (true) {
            // Idling each turn lets work posted by the server, such as new rows, reach the screen.
            Phone.idle()
            val rows = Phone.rows(activity)
            // Rows are printed and the screenshot saved only when the list differs from the one
            // last shown.
            if (rows != shown) {
                shown = rows
                println(if (rows.isEmpty()) "No rows" else "Rows:")
                rows.forEachIndexed { i, (name, size) -> println("  ${i + 1}. $name  $size") }
                screenshot(activity)
            }
            // A 100 ms poll keeps the loop idling while no input arrives; continue skips straight
            // to the next idle. A blank line splits to a single empty word and is reported as
            // unknown.
            val words = (lines.poll(100, TimeUnit.MILLISECONDS) ?: continue).trim().split(Regex("\\s+"))
            // Rows are numbered from 1 for the user: "install 2" gives n = 1, and a missing or
            // non-numeric word gives null.
            val n = words.getOrNull(1)?.toIntOrNull()?.minus(1)
            val count = Phone.list(activity).adapter!!.itemCount
            when {
                words[0] == "quit" -> break
                words[0] == "allow" -> {
                    shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
                    println("Installs from this app are allowed")
                }
                words[0] !in setOf("install", "delete") -> println("Unknown command: ${words.joinToString(" ")}")
                // Rejects row numbers outside the adapter's current items before any tap.
                n == null || n !in 0 until count -> println("No such row")
                else -> {
                    Phone.tap(activity, n, if (words[0] == "install") R.id.btn_install else R.id.btn_delete)
                    // nextStartedActivity removes the intent it returns, so each started activity
                    // is reported once.
                    app.nextStartedActivity?.let {
                        val to = activity.packageManager.resolveActivity(it, 0)?.activityInfo?.name ?: "no activity"
                        println("Opened: action=${it.action} data=${it.data} type=${it.type} -> $to")
                    }
                    // latestPopupWindow may be an earlier popup, so only one still showing is
                    // reported.
                    app.latestPopupWindow?.takeIf { it.isShowing }?.let {
                        println("Popup: ${it.contentView.findViewById<TextView>(R.id.view_text_msg).text}")
                    }
                }
            }
        }
        // Destroying the activity lets the message below report port 8888 as free.
        controller.pause().stop().destroy()
        println("Stopped; port 8888 is free")
    }

    private fun screenshot(activity: MainActivity) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Relative to the working directory, and overwritten on every change; drawing real pixels
        // relies on the NATIVE graphics mode set on the class.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Set before JUnitCore starts the class, so Robolectric sees it when it sets up.
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            // Exit code 0 on success and 1 on any failure, whose traces were printed above.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
