/*
 * Wraps the module's sendEvent as a (String, Map) function, forwarding name and body unchanged.
 */
package jp.co.zalravia.inshare.skywaymeeting

// モジュールのイベント送信を関数として渡すためのクラス。
internal class EventSender(private val module: SkywayMeetingModule) :
    (String, Map<String, Any?>) -> Unit {
    override fun invoke(name: String, body: Map<String, Any?>) {
        module.sendEvent(name, body)
    }
}
