/*
 * Chooses a meeting background through MeetingBackground, supplying the module's context.
 */
package jp.co.zalravia.inshare.skywaymeeting

suspend fun chooseMeetingBackground(
    module: SkywayMeetingModule,
    kind: String,
    option: String,
): Map<String, Any?> = MeetingBackground.choose(module.context, kind, option)
