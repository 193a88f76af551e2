package jp.co.zalravia.inshare.skywaymeeting

/**
 * Reads MeetingSession.getLocalCameraStream() on every call, not when the lambda is created.
 */
internal val currentLocalCameraStream = { -> MeetingSession.getLocalCameraStream() }
