package com.ralroza.downloadlink.bean

import com.google.gson.annotations.SerializedName

/**
 * 白名单配置类
 * 对应白名单JSON结构
 */
data class WhiteListConfig(
    @SerializedName("enabled")
    val enabled: Boolean = false,

    @SerializedName("whitelist")
    val whiteList: List<String> = emptyList() // 白名单列表
)
