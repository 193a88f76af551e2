package jp.co.zalravia.inshare.skywaymeeting

// prop 値は nullable String で受ける。
internal val MemberIdBinder: (SkywayVideoView, String?) -> Unit = { view, value ->
    view.memberId = value ?: ""
}
