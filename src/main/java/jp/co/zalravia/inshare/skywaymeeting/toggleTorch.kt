package jp.co.zalravia.inshare.skywaymeeting

// フロントカメラ使用中はトーチを操作しない。
internal val toggleTorch = { on: Boolean ->
    if (MeetingSession.isFrontCamera()) false else CameraExtras.setTorch(on)
}
