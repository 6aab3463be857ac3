/*
 * Runs an embedded HTTP server that returns a bundled HTML page for any GET and accepts one
 * uploaded file per POST to the upload path. The file is stored under the app's external downloads
 * directory. serve routes each request by method and path. The upload handler has NanoHTTPD write
 * the multipart body to a temporary file, then checks the fileName and fileSize form fields,
 * sanitizes the name, copies the temporary file into UPLOAD_DIR and reports the entry to the
 * current activity. Every reply other than the HTML page is a JSON object with a code and a
 * message built by buildJsonResponse.
 */
package com.ralroza.downloadlink.http

import android.content.Context
import android.os.Environment
import android.util.Log
import com.google.gson.GsonBuilder
import com.ralroza.downloadlink.App
import com.ralroza.downloadlink.bean.AppList
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLDecoder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

/**
 * 单个APK文件上传服务（基于NanoHTTPD），文件名统一以.apk结尾，无文件数量限制
 * 支持中文文件名解码
 */
class FileNanoHttp(port: Int, private val myContext: Context) : NanoHTTPD(port) {
    private val TAG = "FileNanoHttp"
    // assets目录下的HTML文件名
    private val HTML_FILE_NAME = "index.html"
    // 核心配置：上传URI和允许的文件后缀
    private val UPLOAD_URI = "/upload"  // 上传接口路径
    private val ALLOWED_FILE_EXTENSION = "apk"  // 仅允许的后缀（小写）
    private val MIME_JSON = "application/json; charset=utf-8"

    private val FILE_NAME_PARAM = "fileName" // 表单中文件名的字段
    private val FILE_SIZE_PARAM = "fileSize" // 表单中文件大小的字段
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    // 上传文件存储目录（私有存储/Download/upload_files/，无需额外权限）
    private val UPLOAD_DIR: File = File(
        myContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
        "upload_files"
    ).apply {
        // The directory is created once, when the server object is constructed; every upload
        // writes into it.
        if (!exists()) mkdirs()  // 自动创建目录
    }


    override fun serve(session: IHTTPSession?): Response {
        // A null session gets a 400 JSON reply instead of being dereferenced.
        session ?: return buildJsonResponse(Response.Status.BAD_REQUEST, 400, "请求为空")
        val uri = session.uri ?: ""
        // Paths are compared without their leading slash, so "/upload" becomes "upload" on both
        // sides of the check below.
        val path = uri.removePrefix("/")
        val method = session.method

        // 1. 处理GET请求：返回HTML页面
        if (method == Method.GET) {
            // The path is not checked, so a GET for any path, such as /favicon.ico, also receives
            // index.html.
            return handleGetHtmlRequest()
        }

        // 3. 处理POST请求：APK文件上传（核心）
        if (method == Method.POST && path == UPLOAD_URI.removePrefix("/")) {
            return handleFileUploadRequest(session)
        }

        // 4. 不支持的请求
        return buildJsonResponse(Response.Status.NOT_FOUND, 404, "Unsupported request: $method $uri")
    }

    /**
     * 构建JSON响应（统一返回格式）
     */
    private fun buildJsonResponse(status: Response.Status, code: Int, message: String): Response {
        // toJson adds the surrounding quotes and escapes quotes and backslashes, so a message
        // containing " still yields valid JSON; code is inserted as a bare number.
        val quotedMessage = gson.toJson(message)
        val json = """
            {
                "code": $code,
                "message": $quotedMessage
            }
        """.trimIndent()
        return newFixedLengthResponse(status, MIME_JSON, json)
    }

    /**
     * 处理GET请求：返回assets中的HTML文件
     * 读取assets/HTML_FILE_NAME，不存在则返回404
     */
    private fun handleGetHtmlRequest(): Response {
        return try {
            val assetManager = myContext.assets
            // use closes the asset stream, and the whole page is read into memory as one UTF-8
            // string.
            assetManager.open(HTML_FILE_NAME).use { inputStream ->
                val htmlContent = inputStream.bufferedReader(StandardCharsets.UTF_8).readText()
                val mimeType = "text/html; charset=utf-8" // HTML文件固定MIME类型
                Log.d(TAG, "返回HTML文件：$HTML_FILE_NAME，MIME类型：$mimeType")
                newFixedLengthResponse(Response.Status.OK, mimeType, htmlContent)
            }
        } catch (e: IOException) {
            Log.e(TAG, "assets中找不到HTML文件：$HTML_FILE_NAME 错误==${e.message}")
            buildJsonResponse(Response.Status.NOT_FOUND, 404, "HTML File not found: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "读取HTML文件时发生错误==>${e.message}")
            buildJsonResponse(Response.Status.INTERNAL_ERROR, 500, "Server error: ${e.message}")
        }
    }

    /**
     * 处理POST请求：解析APK文件并保存（支持中文文件名）
     * 核心逻辑：文件名不以.apk结尾则补上后缀，无文件数量限制，自动覆盖同名文件
     */
    private fun handleFileUploadRequest(session: IHTTPSession): Response {
        try {
            // 1. 解析表单数据（基础解析，用于获取临时文件路径）
            val tempFiles = mutableMapOf<String, String>()
            // parseBody saves each multipart file part to a temporary file and maps its field name
            // to that path in tempFiles. Text fields go into session.parms, so parseBody must run
            // before parms is read. Only the field named "file" is used.
            session.parseBody(tempFiles)
            val uploadedFilePath = tempFiles["file"]
            if (uploadedFilePath.isNullOrEmpty()) {
                return buildJsonResponse(Response.Status.BAD_REQUEST, 400, "未找到上传的文件，字段名请使用：file")
            }

            // 2. 从fileName参数提取文件名（支持中文）
            val fileName = session.parms[FILE_NAME_PARAM] ?: ""
            if (fileName.isEmpty()) {
                return buildJsonResponse(Response.Status.BAD_REQUEST, 400, "fileName参数不能为空！")
            }

            // 3. 对 fileName 进行 URL 解码（支持中文）
            val decodedFileName = try {
                // 尝试UTF-8解码
                URLDecoder.decode(fileName, "UTF-8")
            } catch (e: Exception) {
                // 备用解码方案
                Log.e(TAG, "URL解码失败，尝试其他编码", e)
                // URLDecoder throws on malformed escapes such as "%zz". A well-formed value like
                // "%E4%B8%AD.apk" decodes to "中.apk", and "+" becomes a space.
                decodeAlternative(fileName)
            }

            if (decodedFileName.isEmpty()) {
                return buildJsonResponse(Response.Status.BAD_REQUEST, 400, "文件名解码失败！")
            }

            val fileSize = session.parms[FILE_SIZE_PARAM]

            // isBlank also covers the empty string. The value is never parsed as a number; it is
            // passed on as text to AppList.
            if(fileSize.isNullOrEmpty() || fileSize.isBlank()) {
                return buildJsonResponse(Response.Status.BAD_REQUEST, 400, "fileSize参数不能为空！")
            }

            // 只过滤文件系统非法字符，保留中文字符！
            // 文件系统非法字符：? * / \ : | " < >
            var safeFileName = decodedFileName.replace(Regex("[\\\\/:*?\"<>|]"), "_")

            // 5. 校验文件后缀，不是.apk则补上后缀
            if (!safeFileName.endsWith(".apk", ignoreCase = true)) {
                // The check ignores case, so "Game.APK" is kept, "game" becomes "game.apk" and
                // "x.zip" becomes "x.zip.apk".
                safeFileName += ".$ALLOWED_FILE_EXTENSION"
            }

            // 6. 验证临时文件存在性
            val tempFile = File(uploadedFilePath)
            if (!tempFile.exists()) {
                Log.e(TAG, "临时文件不存在: $uploadedFilePath")
                return buildJsonResponse(Response.Status.BAD_REQUEST, 400, "上传的临时文件不存在!")
            }

            // 7. 保存到目标目录（自动覆盖同名文件）
            val savedFile = File(UPLOAD_DIR, safeFileName)
            // Any existing file is deleted before copying. If the delete fails, the request ends
            // with 500 and nothing is written.
            if (savedFile.exists()) {
                val deleteSuccess = savedFile.delete()
                if (deleteSuccess) {
                    Log.d(TAG, "已删除同名旧文件：${savedFile.absolutePath}")
                } else {
                    Log.w(TAG, "删除同名旧文件失败：${savedFile.absolutePath}")
                    return buildJsonResponse(Response.Status.INTERNAL_ERROR, 500, "删除同名旧文件失败，请检查文件权限！")
                }
            }
            // 复制文件内容
            FileInputStream(tempFile).use { input ->
                FileOutputStream(savedFile).use { output ->
                    input.copyTo(output)
                }
            }


            // A failed temp-file delete is only logged; the upload is still reported as
            // successful.
            val deleteResult = tempFile.delete()
            Log.d(TAG, "临时文件删除: ${if (deleteResult) "成功" else "失败"}")
            // When getActivity returns null, the list update is skipped and the client still
            // receives 200.
            App.getInstance().getActivity()?.updateApkList(AppList(safeFileName, savedFile.absolutePath,fileSize))

            return buildJsonResponse(Response.Status.OK, 200, "APK文件上传成功: $safeFileName")

        } catch (e: Exception) {
            // Any exception in the steps above, including one from parseBody, becomes a 500 reply
            // carrying the exception message.
            Log.e(TAG, "APK文件上传失败：", e)
            return buildJsonResponse(Response.Status.INTERNAL_ERROR, 500, "APK文件上传失败! 原因：${e.message}")
        }
    }

    /**
     * 备用解码方法
     */
    private fun decodeAlternative(rawString: String): String {
        // The fallback runs only when URLDecoder threw. It returns the raw string whenever the
        // UTF-8 round trip below succeeds.
        try {
            // 方法1: 使用更严格的UTF-8验证
            if (isValidUtf8(rawString)) {
                return rawString
            }
        } catch (e: Exception) {
            Log.e(TAG, "备选解码方法失败", e)
            return rawString
        }
        // Each character is treated as one ISO-8859-1 byte and the bytes are decoded as UTF-8, so
        // "Ã©" (bytes C3 A9) becomes "é".
        return try {
            // 方法2: 尝试ISO-8859-1转UTF-8
            val bytes = rawString.toByteArray(Charset.forName("ISO-8859-1"))
            String(bytes, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            // The GBK attempt runs only if the UTF-8 reinterpretation above threw.
            try {
                // 方法3: 尝试GBK解码
                val bytes = rawString.toByteArray(Charset.forName("ISO-8859-1"))
                String(bytes, Charset.forName("GBK"))
            } catch (e2: Exception) {
                try {
                    // 方法4: 直接使用原始字符串（可能是ASCII）
                    val bytes = rawString.toByteArray(Charsets.UTF_8)

                    // 调试：打印原始字节
                    Log.d(TAG, "原始字符串字节: ${bytes.joinToString(",")}")

                    // The bytes are logged for debugging, and the string is returned unchanged.
                    rawString
                } catch (e3: Exception) {
                    Log.e(TAG, "备选解码方法失败", e3)
                    rawString
                }
            }
        }
    }

    /**
     * 检查是否为有效的UTF-8字符串
     */
    private fun isValidUtf8(str: String): Boolean {
        // The string passes when encoding it to UTF-8 and decoding it gives the same text. An
        // unpaired surrogate is encoded as '?' and fails the comparison.
        return try {
            val bytes = str.toByteArray(StandardCharsets.UTF_8)
            String(bytes, StandardCharsets.UTF_8) == str
        } catch (e: Exception) {
            false
        }
    }

    // InputStream扩展函数：复制内容到输出流
    private fun InputStream.copyTo(out: FileOutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE) {
        val buffer = ByteArray(bufferSize)
        var bytesRead: Int
        // read returns -1 at end of stream. Only bytesRead bytes are written, so 10000 bytes with
        // an 8192-byte buffer are written as 8192 and then 1808.
        while (this.read(buffer).also { bytesRead = it } != -1) {
            out.write(buffer, 0, bytesRead)
        }
    }



    /**
     * 记录请求头信息，用于调试
     */
    private fun logRequestDetails(session: IHTTPSession) {
        try {

                @Suppress("DEPRECATION")
                val headers = session.headers
                Log.d(TAG, "=== 请求头详情 ===")
                headers.forEach { (key, value) ->
                    Log.d(TAG, "$key: $value")
                }

                // 特别检查Content-Type
                val contentType = headers["content-type"]
                Log.d(TAG, "Content-Type: $contentType")

                // 检查是否包含charset
                if (contentType?.contains("charset=") == true) {
                    // The pattern captures everything after "charset=" up to the next semicolon,
                    // so "text/plain; charset=UTF-8" logs "UTF-8".
                    val charsetMatch = Regex("charset=([^;]+)").find(contentType)
                    charsetMatch?.let {
                        Log.d(TAG, "检测到的字符集: ${it.groupValues[1]}")
                    }
                }

                // 记录参数原始值
                Log.d(TAG, "=== 参数原始值 ===")
                session.parms.forEach { (key, value) ->
                    Log.d(TAG, "$key: $value")

                    // 按ISO-8859-1取字节并记录
                    val bytes = value.toByteArray(Charset.forName("ISO-8859-1"))
                    Log.d(TAG, "$key 字节: ${bytes.joinToString(",")}")

                    // 十六进制表示
                    val hex = bytes.joinToString("") {
                        "%02x".format(it)
                    }
                    Log.d(TAG, "$key 十六进制: $hex")
                }

        } catch (e: Exception) {
            // Failures here are only logged and never affect the response.
            Log.e(TAG, "记录请求详情失败", e)
        }
    }
}
