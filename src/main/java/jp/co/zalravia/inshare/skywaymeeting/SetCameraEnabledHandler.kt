/*
 * Reads an on/off flag from the arguments and sets the camera through module.onMain.
 */
package jp.co.zalravia.inshare.skywaymeeting

/** Enables or disables the camera on the main thread. */
class SetCameraEnabledHandler(
    private val module: SkywayMeetingModule,
) : suspend (kotlinx.coroutines.CoroutineScope, Array<out Any?>) -> Any? {
  override suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope, os: Array<out Any?>): Any? {
    // Throws if the array is empty or its first element isn't a Boolean.
    val enabled = os[0] as Boolean
    return module.onMain("ERR_SKYWAY_CAMERA") { MeetingSession.setCameraEnabled(module.context, enabled) }
  }
}
