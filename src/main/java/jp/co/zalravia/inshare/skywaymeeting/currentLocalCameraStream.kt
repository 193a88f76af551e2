package jp.co.zalravia.inshare.skywaymeeting

/**
 * Reads MeetingSession.localCameraStream on every call, not when the lambda is created.
 */
internal val currentLocalCameraStream = { -> MeetingSession.localCameraStream }
