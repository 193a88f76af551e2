package com.garrebex.skyway.core.util

import android.util.Log

/** The SDK's log: a message is written when its level is within [logLevel]. */
object Logger {
    enum class LogLevel { NONE, ERROR, WARN, INFO }

    @Volatile
    var logLevel = LogLevel.WARN

    fun logE(message: String) = log(LogLevel.ERROR, Log.ERROR, message)

    fun logW(message: String) = log(LogLevel.WARN, Log.WARN, message)

    fun logI(message: String) = log(LogLevel.INFO, Log.INFO, message)

    private fun log(level: LogLevel, priority: Int, message: String) {
        if (level <= logLevel) Log.println(priority, "SkyWay", message)
    }
}
