/*
 * Holds one stats entry: an id, a type and raw JSON parameters.
 */
package com.garrebex.skyway.core.content

import com.google.gson.JsonElement

@Deprecated("This API is deprecated.", ReplaceWith(""))
data class WebRTCStatsReport(
    val id: String,
    val type: String,
    val params: Map<String, JsonElement>
)
