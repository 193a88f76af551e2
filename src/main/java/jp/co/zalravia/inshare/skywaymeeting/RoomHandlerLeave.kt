package jp.co.zalravia.inshare.skywaymeeting

/** ルームのハンドラから退出する。 */
internal suspend fun leaveFromRoomHandler() = MeetingSession.leave()
