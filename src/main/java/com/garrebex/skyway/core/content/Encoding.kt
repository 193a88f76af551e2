package com.garrebex.skyway.core.content

import com.google.gson.JsonArray

data class Encoding(
    val id: String?,
    val maxBitrate: Int? = null,
    val scaleResolutionDownBy: Double? = null,
    val maxFramerate: Double? = null
) {
    companion object {
        /**
         * JsonObject を列挙した JsonArray を Encoding の List に変換する
         * @param jsonArr - JsonObject の List を表す JsonArray
         * @return JsonArray から生成した Encoding の List
         */
        fun fromJsonArray(jsonArr: JsonArray): List<Encoding> {
            // An empty array gives an empty list. Each element must be a JSON object, or
            // asJsonObject throws.
            return jsonArr.map {
                // A missing key yields a null field.
                Encoding(
                    it.asJsonObject.get("id")?.asString,
                    it.asJsonObject.get("maxBitrate")?.asInt,
                    it.asJsonObject.get("scaleResolutionDownBy")?.asDouble,
                    it.asJsonObject.get("maxFramerate")?.asDouble
                )
            }
        }
    }
}
