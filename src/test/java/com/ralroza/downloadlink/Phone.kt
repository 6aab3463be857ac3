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
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** What the phone does around the app under Robolectric: its package installer, time and taps. */
object Phone {
    /** Stand-in for the phone's package installer: an activity that views APK content URIs. */
    fun registerInstaller(context: Context) {
        val installer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
        val packageManager = shadowOf(context.packageManager)
        packageManager.addActivityIfNotPresent(installer)
        // Only intents with the content scheme and the APK MIME type resolve to this installer.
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
        // childCount counts only the laid-out rows, not every item in the adapter.
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.tv_apk_name).text.toString() to
                it.findViewById<TextView>(R.id.tv_apk_size).text.toString()
        }
    }

    /** Taps a button (R.id.btn_install or R.id.btn_delete) of row n, counted from 0. */
    fun tap(activity: Activity, n: Int, button: Int) {
        val list = list(activity)
        // A view holder exists only for a laid-out row, so row n is scrolled into view and laid
        // out before it is looked up.
        list.scrollToPosition(n)
        idle()
        list.findViewHolderForAdapterPosition(n)!!.itemView.findViewById<View>(button).performClick()
        // Idling again lets the click's effects (list changes, started activities, popups) settle
        // before the caller checks them.
        idle()
    }
}

/** The computer's side: requests to the app's server on this machine. */
object Browser {
    class Answer(val code: Int, val type: String?, val body: String)

    fun get(path: String) = answer(connect(path))

    /** A multipart POST of the fields, and of the file (when given) as part `file`. */
    fun post(path: String, fields: Map<String, String>, file: File? = null): Answer {
        /**
         * This boundary is fixed, so a field or file that contains this text would break the
         * framing.
         */
        val boundary = "DownloadLinkBoundary"
        val connection = connect(path)
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.outputStream.use { out ->
            fields.forEach { (name, value) ->
                out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
            }
            if (file != null) {
                // Each part ends with CRLF before the next delimiter; the closing delimiter adds
                // two dashes.
                out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n" +
                    "Content-Type: application/octet-stream\r\n\r\n").toByteArray())
                out.write(file.readBytes())
                out.write("\r\n".toByteArray())
            }
            out.write("--$boundary--\r\n".toByteArray())
        }
        return answer(connection)
    }

    fun upload(file: File, fileName: String, fileSize: String) =
        post("/upload", mapOf("fileName" to fileName, "fileSize" to fileSize), file)

    /** One connection a request: the server leaves a refused POST's body unread, so a kept-alive one would answer it later. */
    private fun connect(path: String) = (URL("http://127.0.0.1:8888$path").openConnection() as HttpURLConnection).apply {
        setRequestProperty("Connection", "close")
    }

    private fun answer(connection: HttpURLConnection): Answer {
        // HttpURLConnection throws from inputStream for codes of 400 and up; the body of those
        // answers is on errorStream.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return Answer(connection.responseCode, connection.contentType, stream.reader().readText())
    }
}
