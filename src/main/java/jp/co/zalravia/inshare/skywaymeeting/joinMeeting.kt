package jp.co.zalravia.inshare.skywaymeeting

// MeetingSession 経由で会議に参加する。
internal val joinMeeting:
    suspend (SkywayMeetingModule, String, String?, String?, String?, String?) -> Map<String, Any?> =
    { module, token, roomName, roomType, myName, memberName ->
        MeetingSession.join(module.context, token, roomName, roomType, myName, memberName)
    }
