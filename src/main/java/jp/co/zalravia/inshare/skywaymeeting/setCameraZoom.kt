/*
 * Zooms via CameraExtras, passing the ratio as Float and returning its result as Double.
 */
package jp.co.zalravia.inshare.skywaymeeting

internal val setCameraZoom = { ratio: Double ->
    CameraExtras.setZoom(ratio.toFloat()).toDouble()
}
