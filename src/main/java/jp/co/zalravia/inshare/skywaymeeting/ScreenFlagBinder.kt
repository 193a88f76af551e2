package jp.co.zalravia.inshare.skywaymeeting

// prop 値は nullable String で受ける。
internal val ScreenFlagBinder: (SkywayVideoView, String?) -> Unit = { view, value ->
    view.screen = (value == "screen")
}
