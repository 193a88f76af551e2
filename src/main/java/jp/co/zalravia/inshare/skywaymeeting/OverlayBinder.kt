package jp.co.zalravia.inshare.skywaymeeting

// prop 値は nullable Bool で受ける。
internal val OverlayBinder: (SkywayVideoView, Boolean?) -> Unit = { view, value ->
    view.setOverlay(value)
}
