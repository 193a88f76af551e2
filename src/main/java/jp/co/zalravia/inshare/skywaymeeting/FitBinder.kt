package jp.co.zalravia.inshare.skywaymeeting

// prop 値は nullable String で受ける。
internal val FitBinder: (SkywayVideoView, String?) -> Unit = { view, value ->
    view.fit = value ?: "cover"
}
