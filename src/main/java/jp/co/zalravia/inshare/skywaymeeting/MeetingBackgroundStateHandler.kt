package jp.co.zalravia.inshare.skywaymeeting

/** Reads the meeting background state on the main thread. */
class MeetingBackgroundStateHandler(
    private val module: SkywayMeetingModule,
) : suspend (kotlinx.coroutines.CoroutineScope, Array<out Any?>) -> Any? {
  /**
   * Uses withContext directly rather than module.onMain, so no error code applies; arguments are
   * ignored.
   */
  override suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope, os: Array<out Any?>): Any? =
      kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { MeetingBackground.state(module.context) }
}
