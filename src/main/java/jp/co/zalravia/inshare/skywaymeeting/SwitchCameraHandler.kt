/*
 * Switches the camera through module.onMain, ignoring the scope and all arguments.
 */
package jp.co.zalravia.inshare.skywaymeeting

class SwitchCameraHandler(
    private val module: SkywayMeetingModule,
) : suspend (kotlinx.coroutines.CoroutineScope, Array<out Any?>) -> Any? {
  /**
   * Passes the same ERR_SKYWAY_CAMERA code as SetCameraEnabledHandler.
   */
  override suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope, os: Array<out Any?>): Any? =
      module.onMain("ERR_SKYWAY_CAMERA") { MeetingSession.switchCamera(module.context) }
}
