/*
 * Reads the "id" field of a JSON object text as a string; if the text is not valid JSON, it logs
 * the parser message and returns an empty string.
 */
package com.garrebex.skyway.core.util

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException

internal class Util {
  companion object {
    fun getObjectId(jsonString: String): String {
      return try {
        val jsonObject = Gson().fromJson(jsonString, JsonObject::class.java)
        jsonObject.get("id").asString
      } catch (e: JsonSyntaxException) {
        e.message?.let { Logger.logE(it) }
        ""
      }
    }
  }
}
