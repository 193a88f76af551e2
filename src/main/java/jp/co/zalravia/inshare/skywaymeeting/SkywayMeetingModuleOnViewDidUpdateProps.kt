/*
 * After props update, casts the view to SkywayVideoView and refreshes it; others throw.
 */
package jp.co.zalravia.inshare.skywaymeeting

import android.view.View

class SkywayMeetingModuleOnViewDidUpdateProps : (View) -> Unit {
  override operator fun invoke(view: View) {
    (view as SkywayVideoView).refresh()
  }
}
