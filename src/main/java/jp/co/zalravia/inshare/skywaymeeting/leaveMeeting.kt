/*
 * Exposes MeetingSession.leave as a suspend function value taking no arguments.
 */
package jp.co.zalravia.inshare.skywaymeeting

internal val leaveMeeting: suspend () -> Unit = { MeetingSession.leave() }
