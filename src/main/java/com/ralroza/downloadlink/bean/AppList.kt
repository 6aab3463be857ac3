package com.ralroza.downloadlink.bean

/**
 * 可安装的程序列表
 */
data class AppList(
    var name: String,
    val path: String,
    var size: String
)
