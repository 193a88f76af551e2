package jp.co.zalravia.inshare.skywaymeeting

// prop 値は nullable Bool で受ける。
internal val MirrorBinder: (SkywayVideoView, Boolean?) -> Unit = { view, value ->
    view.mirror = value ?: true
}
