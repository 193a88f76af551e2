/*
 * Adapts the module to an (Int, Boolean) callback that sends each call as an onBackgroundSlow
 * event.
 */
package jp.co.zalravia.inshare.skywaymeeting

// fps と発熱状態を onBackgroundSlow イベントとして送るクラス。
internal class BackgroundSlowSender(private val module: SkywayMeetingModule) :
    (Int, Boolean) -> Unit {
    override fun invoke(fps: Int, hot: Boolean) {
        module.sendEvent("onBackgroundSlow", mapOf("fps" to fps, "hot" to hot))
    }
}
