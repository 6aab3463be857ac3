/*
 * Tests the app's HTTP server from this machine through Browser. A GET on any path returns the
 * bundled index.html. Uploads become rows, newest first, with their files under upload_files. An
 * upload with an existing name replaces that file and its row. Incomplete uploads get 400 and
 * other paths 404. Rows survive an activity restart, and deleting a row removes its file and its
 * saved entry.
 */
package com.ralroza.downloadlink

import android.os.Environment
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    /**
     * A var so rowsComeBackAfterRestart can swap in a new activity; the getters below always
     * follow the current controller.
     */
    private var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity get() = controller.get()
    private val uploads get() = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "upload_files")

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    /**
     * Only the content matters: the stored name comes from the fileName field, not from the
     * temporary file's name.
     */
    private fun file(text: String) = File.createTempFile("upload", ".bin").apply { writeText(text) }

    private fun blankVisibility() = activity.findViewById<View>(R.id.blank_img).visibility

    @Test
    fun getOnAnyPathReturnsUploadPage() {
        val page = Browser.get("/any/path")
        assertEquals(200, page.code)
        assertEquals("text/html; charset=utf-8", page.type)
        assertEquals(activity.assets.open("index.html").reader().readText(), page.body)
    }

    @Test
    fun uploadsBecomeRowsNewestFirstAndSameNameReplacesItsRow() {
        assertEquals(200, Browser.upload(file("one"), "first.apk", "3 B").code)
        // The test expects the server to URL-decode the name, turn "/" into "_" and add ".apk",
        // giving 中文_应用.apk.
        val answer = Browser.upload(file("two"), URLEncoder.encode("中文/应用", "UTF-8"), "1.2 MB")
        assertEquals(200, answer.code)
        assertTrue(answer.body.contains("APK文件上传成功: 中文_应用.apk"))
        Phone.idle()
        // The later upload is on top.
        assertEquals(listOf("中文_应用.apk" to "1.2 MB", "first.apk" to "3 B"), Phone.rows(activity))
        assertEquals("one", File(uploads, "first.apk").readText())
        assertEquals("two", File(uploads, "中文_应用.apk").readText())
        // The blank image is hidden once any row exists.
        assertEquals(View.INVISIBLE, blankVisibility())

        Browser.upload(file("one again"), "first.apk", "9 B")
        Phone.idle()
        // Re-uploading first.apk keeps its row in second place and updates the size from 3 B to 9
        // B instead of adding a row.
        assertEquals(listOf("中文_应用.apk" to "1.2 MB", "first.apk" to "9 B"), Phone.rows(activity))
        assertEquals("one again", File(uploads, "first.apk").readText())
    }

    @Test
    fun incompleteUploadsAndOtherRequestsAreRefused() {
        // No file part is sent, only the two fields.
        val noFile = Browser.post("/upload", mapOf("fileName" to "a.apk", "fileSize" to "1 B"))
        val noName = Browser.upload(file("x"), "", "1 B")
        val noSize = Browser.upload(file("x"), "a.apk", "")
        val elsewhere = Browser.post("/other", mapOf("fileName" to "a.apk", "fileSize" to "1 B"), file("x"))
        assertEquals(400, noFile.code)
        assertTrue(noFile.body.contains("未找到上传的文件，字段名请使用：file"))
        assertEquals(400, noName.code)
        assertTrue(noName.body.contains("fileName参数不能为空！"))
        assertEquals(400, noSize.code)
        assertTrue(noSize.body.contains("fileSize参数不能为空！"))
        // A POST to any path but /upload gets 404 with the method and path echoed back.
        assertEquals(404, elsewhere.code)
        assertTrue(elsewhere.body.contains("Unsupported request: POST /other"))
    }

    @Test
    fun rowsComeBackAfterRestart() {
        Browser.upload(file("kept"), "kept.apk", "4 B")
        Phone.idle()
        // Files and preferences outlive the destroyed activity, so the new one must rebuild the
        // row from what was saved.
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Phone.idle()
        assertEquals(listOf("kept.apk" to "4 B"), Phone.rows(activity))
        assertEquals(View.INVISIBLE, blankVisibility())
    }

    @Test
    fun deleteRemovesRowSavedEntryAndFile() {
        Browser.upload(file("a"), "a.apk", "1 B")
        Browser.upload(file("b"), "b.apk", "1 B")
        Phone.idle()
        // Newest first, so row 1 is a.apk.
        Phone.tap(activity, 1, R.id.btn_delete)
        assertEquals(listOf("b.apk" to "1 B"), Phone.rows(activity))
        assertFalse(File(uploads, "a.apk").exists())
        // The saved list is stored in the data_prefs preferences under the apkList key.
        val saved = activity.getSharedPreferences("data_prefs", 0).getString("apkList", "")!!
        assertFalse(saved.contains("a.apk"))
        assertTrue(saved.contains("b.apk"))

        Phone.tap(activity, 0, R.id.btn_delete)
        // Deleting the last row shows the blank image again.
        assertEquals(View.VISIBLE, blankVisibility())
    }
}
