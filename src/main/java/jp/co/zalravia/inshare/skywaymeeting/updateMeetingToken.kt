/*
 * Hands a token string to MeetingSession.updateToken, returning its result.
 */
package jp.co.zalravia.inshare.skywaymeeting

internal val updateMeetingToken = { token: String -> MeetingSession.updateToken(token) }
