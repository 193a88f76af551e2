package jp.co.zalravia.inshare.skywaymeeting

// gone=true は対象が既に存在しないことを表す。
internal class MeetingException(message: String, val gone: Boolean = false) : Exception(message)
