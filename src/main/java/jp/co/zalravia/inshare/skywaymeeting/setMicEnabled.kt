/*
 * Sets mic state via MeetingSession with the module's context, returning its Boolean.
 */
package jp.co.zalravia.inshare.skywaymeeting

internal val setMicEnabled: suspend (SkywayMeetingModule, Boolean) -> Boolean =
    { module, on -> MeetingSession.setMicEnabled(module.context, on) }
