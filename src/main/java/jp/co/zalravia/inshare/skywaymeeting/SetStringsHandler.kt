package jp.co.zalravia.inshare.skywaymeeting

/** Passes a string and an optional string to the meeting session on the main thread. */
class SetStringsHandler(
    private val module: SkywayMeetingModule,
) : suspend (kotlinx.coroutines.CoroutineScope, Array<out Any?>) -> Any? {
  override suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope, os: Array<out Any?>): Any? {
    val leave = os[0] as String
    // The first argument must be a non-null String; the second may be null but no other type.
    val participants = os[1] as String?
    return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
      MeetingSession.updateStrings(leave, participants)
    }
  }
}
