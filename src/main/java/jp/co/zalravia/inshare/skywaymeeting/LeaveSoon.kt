package jp.co.zalravia.inshare.skywaymeeting

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** メインスレッドで退出する。 */
internal suspend fun leaveSoon() = withContext(Dispatchers.Main) { MeetingSession.leave() }
