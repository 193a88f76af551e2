package com.garrebex.skyway.core.content

/**
 * WebRTCStats 情報を格納するクラス
 */
@Deprecated("This API is deprecated.", ReplaceWith(""))
data class WebRTCStats(
    val reports: List<WebRTCStatsReport>
)
