/*
 * Wraps module work so it runs on the Android main dispatcher and any failure leaves as a coded
 * exception.
 */
package jp.co.zalravia.inshare.skywaymeeting

import expo.modules.kotlin.exception.CodedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * block をメインスレッドで実行する。CodedException はそのまま再送出し、
 * それ以外の例外は code を保持した `MeetingCodedException` に包んで送出する。
 */
internal suspend fun onMain(code: String, block: suspend () -> Any?): Any? =
  withContext(Dispatchers.Main) {
    try {
      block()
    } catch (e: CodedException) {
      // Caught first so an already coded error keeps its own code instead of being rewrapped.
      throw e
    } catch (e: Exception) {
      // Message falls back to toString when null; the original exception is kept as the cause.
      throw MeetingCodedException(code, e.message ?: e.toString(), e)
    }
  }
