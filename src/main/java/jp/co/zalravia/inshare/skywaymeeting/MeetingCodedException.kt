package jp.co.zalravia.inshare.skywaymeeting

import expo.modules.kotlin.exception.CodedException

/** 任意のコードで CodedException を投げるための薄い継承。 */
internal class MeetingCodedException(code: String, message: String, cause: Throwable?) :
  CodedException(code, message, cause)
