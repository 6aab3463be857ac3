/*
 * Keeps the whitelist settings in whitelist.json under the app's external files directory.
 * initWhiteList writes a default WhiteListConfig only when no file exists. getWhiteListContent
 * parses the file with Gson and falls back to that default when it is missing, unreadable or
 * parses to null.
 */
package com.ralroza.downloadlink.utils

import android.content.Context
import com.google.gson.Gson
import com.ralroza.downloadlink.bean.WhiteListConfig
import java.io.File

/**
 * 白名单文件管理：whitelist.json 位于应用外部存储根目录，需要白名单时编辑该文件
 */
class WhiteListManager(context: Context) {
    private val gson = Gson()
    private val whiteListFile = File(context.getExternalFilesDir(null), "whitelist.json")

    /**
     * 文件不存在时写入默认配置（未启用、空名单）
     */
    fun initWhiteList() {
        if (!whiteListFile.exists()) {
            whiteListFile.writeText(gson.toJson(WhiteListConfig()))
        }
    }

    /**
     * 读取白名单配置，文件缺失或无法解析时返回默认配置
     */
    fun getWhiteListContent(): WhiteListConfig {
        return try {
            // Gson returns null for empty text, so the elvis default covers an empty file.
            gson.fromJson(whiteListFile.readText(), WhiteListConfig::class.java) ?: WhiteListConfig()
        } catch (e: Exception) {
            WhiteListConfig()
        }
    }
}
