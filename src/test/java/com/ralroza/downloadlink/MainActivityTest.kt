/*
 * Robolectric tests of MainActivity's screen. The first test checks the start state: the server
 * address shown as text, a QR code that decodes to that text, and the blank image shown while no
 * rows exist. The second adds rows directly through updateApkList and checks that a real APK's row
 * shows the icon from inside the archive, while a file that is not an archive gets the fallback
 * drawable.
 */
package com.ralroza.downloadlink

import android.graphics.drawable.BitmapDrawable
import android.view.View
import com.google.android.material.imageview.ShapeableImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.ralroza.downloadlink.bean.AppList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built and started at construction, so each test, on its own instance, gets a freshly started
     * activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    @Test
    fun startShowsAddressAsTextAndQrCode() {
        val text = activity.findViewById<android.widget.TextView>(R.id.ip_text).text.toString()
        val host = Regex("http://([0-9.]+):8888").matchEntire(text)!!.groupValues[1]
        val address = InetAddress.getByName(host)
        // The address must not be loopback and must belong to one of this machine's network
        // interfaces.
        assertTrue(!address.isLoopbackAddress && NetworkInterface.getByInetAddress(address) != null)

        val drawable = activity.findViewById<android.widget.ImageView>(R.id.code_img).drawable
        val bitmap = (drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Feeds the ARGB pixels to ZXing; the decoded text must equal the address text exactly.
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals(text, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.blank_img).visibility)
    }

    @Test
    fun rowShowsApksOwnIconElseFallback() {
        val notes = File(activity.cacheDir, "notes.apk").apply { writeText("not an archive") }
        val apk = File(activity.cacheDir, "tiny.apk").apply { writeBytes(ClassLoader.getSystemResource("tiny.apk").readBytes()) }
        // The notes row is added first and the APK second; newest rows come first, so row 0 is
        // tiny.apk and row 1 is notes.apk.
        activity.updateApkList(AppList(notes.name, notes.path, "14 B"))
        activity.updateApkList(AppList(apk.name, apk.path, "8 KB"))
        Phone.idle()
        val list = Phone.list(activity)
        val (own, fallback) = (0..1).map {
            (list.getChildAt(it).findViewById<ShapeableImageView>(R.id.iv_apk_icon).drawable as BitmapDrawable).bitmap
        }
        // Robolectric's description for a bitmap decoded from a resource, here the icon resource
        // inside tiny.apk, which ArchiveParser loads.
        assertEquals("Bitmap for resource:com.example.tiny:drawable/icon", shadowOf(own).description)
        // A file that cannot be parsed as an APK shows the app's own fallback drawable.
        assertEquals(R.drawable.group_9695, shadowOf(fallback).createdFromResId)
    }
}
