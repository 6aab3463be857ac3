/*
 * Starts a FileNanoHttp server on a fixed port, shows its LAN URL as text and as a QR code, and
 * lists APK entries that are kept in shared preferences as JSON. onCreate runs setup in a required
 * order: preferences and the white list load first, the list and adapter are built next, and the
 * server starts last. updateApkList merges an entry by path, saves the list again and refreshes
 * the adapter on the main thread. Install clicks check the white list when it is enabled, and
 * delete clicks drop the entry before removing the file.
 */
package com.ralroza.downloadlink

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.ralroza.downloadlink.adapter.ApkAdapter
import com.ralroza.downloadlink.bean.AppList
import com.ralroza.downloadlink.bean.PackageManager
import com.ralroza.downloadlink.bean.WhiteListConfig
import com.ralroza.downloadlink.databinding.ActivityMainBinding
import com.ralroza.downloadlink.http.FileNanoHttp
import com.ralroza.downloadlink.utils.SystemUtils
import com.ralroza.downloadlink.utils.WhiteListManager
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {
    private val TAG = "MainActivity"
    /**
     * The server and the displayed URL both use this value, so they always agree.
     */
    private val port = 8888
    private lateinit var binding: ActivityMainBinding
    /**
     * Held newest first. After every change the whole list is written again to the "apkList"
     * preference as JSON.
     */
    private var appLists: MutableList<AppList> = mutableListOf()
    private val DATA_PREFS_FILE = "data_prefs"
    private lateinit var fileNanoHttp: FileNanoHttp
    private val executorThread: ExecutorService = Executors.newSingleThreadExecutor()
    private val gson = Gson()
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var apkAdapter: ApkAdapter
    private lateinit var whiteListConfig: WhiteListConfig
    /**
     * Posts the popup's delayed dismissal. mRunnable keeps the last posted task so a newer prompt
     * can cancel it.
     */
    private lateinit var mHandler: Handler
    private var mRunnable: Runnable? = null
    /**
     * Created lazily and set back to null by the dismiss task, so the next prompt inflates a fresh
     * one.
     */
    private var mPromptPopupWindow: PopupWindow? = null

    @SuppressLint("NotifyDataSetChanged")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        // Registers this activity so other code can reach it through App.getActivity.
        App.getInstance().setActivity(this)
        // Must be set before initRecyclerView, because initList reads the saved list from it.
        sharedPreferences = getSharedPreferences(DATA_PREFS_FILE, MODE_PRIVATE)
        // The no-argument Handler uses the current thread's looper, which is the main thread here.
        mHandler = Handler()
        // whiteListConfig is lateinit and is read by every install click, so it has to load before
        // the adapter exists.
        initWhiteList()
        initView()
        initRecyclerView()
        // Runs after initRecyclerView, so apkAdapter is already assigned; updateApkList needs it.
        initService()
    }

    private fun initWhiteList() {
        val whiteListManager = WhiteListManager(this)
        whiteListManager.initWhiteList()
        whiteListConfig = whiteListManager.getWhiteListContent()
    }

    private fun initService() {
        fileNanoHttp = FileNanoHttp(port, this)
        fileNanoHttp.start()
        Log.d(TAG, "启动服务成功，端口：$port")
    }

    private fun stopService() {
        fileNanoHttp.stop()
        Log.d(TAG, "停止服务成功")
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateApkList(appList: AppList) {
        runOnUiThread {
            var isExist = false
            // Matches on path. A matching entry is updated in place and keeps its position. For
            // example, if the same path arrives with a new size, only name and size change; an
            // unknown path is inserted at index 0.
            appLists.forEach {
                if (it.path == appList.path) {
                    isExist = true
                    it.name = appList.name
                    it.size = appList.size
                }
            }
            if (!isExist) {
                appLists.add(0, appList)
            }
            val sharedPrefsEditor = sharedPreferences.edit()
            sharedPrefsEditor.putString("apkList", appListsToJson()).apply()
            // The blank image is shown only when the list is empty.
            if (appLists.isNotEmpty()) {
                binding.blankImg.visibility = View.INVISIBLE
            } else {
                binding.blankImg.visibility = View.VISIBLE
            }
            apkAdapter.setList(appLists)
        }

    }

    private fun appListsToJson(): String {
        return gson.toJson(appLists)
    }

    private fun jsonToAppLists(json: String): List<AppList> {
        // Input that is malformed or parses to null ends in the catch, so a bad stored value gives
        // an empty list instead of a crash.
        return try {
            val type = object : TypeToken<List<AppList>>() {}.type
            gson.fromJson<List<AppList>>(json, type)!!
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun initView() {
        val localIp = getLocalIpAddress()
        Log.e(TAG, "局域网IP：$localIp")
        val text = "http://$localIp:$port"
        binding.ipText.text = text
        // If QR generation fails, the launcher background is shown in its place.
        createBitmap(text)?.let { binding.codeImg.setImageBitmap(it) }
            ?: binding.codeImg.setImageResource(R.drawable.ic_launcher_background)
    }

    private fun initRecyclerView() {
        // Loads the saved list first so the adapter starts with the stored entries.
        initList()
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        apkAdapter = ApkAdapter(appLists, onInstallClick = { appList ->
            val file = File(appList.path)
            if (whiteListConfig.enabled) {
                val apkPackageName = PackageManager.getApkPackageName(file, this)
                if (whiteListConfig.whiteList.contains(apkPackageName)) {
                    SystemUtils.installApk(file, this)
                } else {
                    showSongPrompt("安装失败")
                }
            } else {
                SystemUtils.installApk(file, this)
            }
        }, onDeleteClick = { appList ->
            val newList = mutableListOf<AppList>()
            appLists.forEach {
                // Builds a new list without the deleted path and does not remove in place.
                // appLists is then reassigned and passed to the adapter through setList.
                if (it.path != appList.path) {
                    newList.add(it)
                }
            }
            appLists = newList
            val sharedPrefsEditor = sharedPreferences.edit()
            sharedPrefsEditor.putString("apkList", appListsToJson()).apply()
            if (appLists.isNotEmpty()) {
                binding.blankImg.visibility = View.INVISIBLE
            } else {
                binding.blankImg.visibility = View.VISIBLE
            }
            apkAdapter.setList(appLists)
            val file = File(appList.path)
            if (file.exists()) {
                if (file.delete()) {
                    Log.d(TAG, "文件已删除：" + appList.name)
                } else {
                    Log.e(TAG, "文件删除失败：" + appList.name)
                }
            }
        })
        binding.recyclerView.adapter = apkAdapter
        if (appLists.isNotEmpty()) {
            binding.blankImg.visibility = View.INVISIBLE
        } else {
            binding.blankImg.visibility = View.VISIBLE
        }
    }

    private fun initList() {
        sharedPreferences.getString("apkList", "")?.let {
            // A missing or unparsable stored value leaves the list empty.
            appLists.addAll(jsonToAppLists(it))
        }
    }

    /**
     * Encodes content as a 200×200 QR code at error-correction level H with no margin. Each set
     * matrix cell becomes a black pixel and each clear cell a white one. Returns null if encoding
     * fails.
     */
    private fun createBitmap(content: String): Bitmap? {
        try {
            val hints: MutableMap<EncodeHintType?, Any?> = mutableMapOf()
            hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
            hints[EncodeHintType.MARGIN] = 0       //边界距离
            hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H     //容错率
            val qrCodeWriter = QRCodeWriter()
            val size = 200     //二维码尺寸
            //生成二维码
            val bitMatrix = qrCodeWriter.encode(
                content,
                BarcodeFormat.QR_CODE, size, size, hints
            )
            //已有二维码生成位图
            val qrCodeBitmap = Bitmap.createBitmap(
                size,
                size,
                Bitmap.Config.RGB_565
            )
            // x walks the columns and y the rows. The matrix is requested at the bitmap's size, so
            // indices line up.
            for (x in 0 until size) {
                for (y in 0 until size) {
                    qrCodeBitmap.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }
            return qrCodeBitmap
        } catch (e: Exception) {
            Log.e(TAG, "createBitmap error==" + e.message)
            return null
        }
    }

    /**
     * Walks interfaces and addresses in enumeration order and returns the first non-loopback IPv4.
     * With several active networks, that order decides which address is shown. Returns placeholder
     * text when none is found or enumeration throws.
     */
    private fun getLocalIpAddress(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val inetAddress = addresses.nextElement()
                    if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                        return inetAddress.hostAddress ?: ""
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取IP失败==" + e.message)
        }
        return "未知IP"
    }

    override fun onDestroy() {
        // The server is stopped before the activity is torn down.
        stopService()
        super.onDestroy()
    }

    @SuppressLint("InflateParams")
    fun showSongPrompt(msg: String) {
        try {
            if (mPromptPopupWindow == null) {
                val mPromptContentView =
                    LayoutInflater.from(this).inflate(R.layout.general_view_song_prompt, null)
                mPromptPopupWindow =
                    PopupWindow(mPromptContentView, WRAP_CONTENT, WRAP_CONTENT, true)
                mPromptPopupWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                mPromptPopupWindow!!.isOutsideTouchable = true
                // Not touchable, so taps pass through to the screen underneath.
                mPromptPopupWindow!!.isTouchable = false
                mPromptPopupWindow!!.isFocusable = false
            }
            val mContentView: View = mPromptPopupWindow!!.contentView
            val promptLayout = mContentView.findViewById<LinearLayout>(R.id.prompt_layout)
            val view_text_msg: TextView? = mContentView.findViewById(
                R.id.view_text_msg
            )
            view_text_msg?.text = msg
            // Measures with UNSPECIFIED to get the content's natural size, which is then set on
            // the popup explicitly.
            promptLayout.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            var width = promptLayout.measuredWidth
            var height = promptLayout.measuredHeight
            // A popup that is still showing is closed first so it can be shown again with the new
            // size and text.
            if (mPromptPopupWindow!!.isShowing) {
                mPromptPopupWindow!!.dismiss()
            }
            mPromptPopupWindow!!.width = width
            mPromptPopupWindow!!.height = height
            mPromptPopupWindow!!.showAtLocation(
                window.decorView, Gravity.CENTER, 0, 0
            )
            // Cancels the previous hide so an earlier timer cannot close the new message early.
            if (mRunnable != null) {
                mHandler.removeCallbacks(mRunnable!!)
            }
            mRunnable = Runnable {
                if (mPromptPopupWindow != null) {
                    mPromptPopupWindow!!.dismiss()
                }
                mPromptPopupWindow = null
            }
            // 1.2 × 1000 = 1200 ms.
            val TIME = (1.2 * 1000).toLong()
            mHandler.postDelayed(mRunnable!!, TIME)
        } catch (e: Exception) {
            Log.e(TAG, "已点提示弹窗2崩溃==" + e.message)
        }
    }


}
