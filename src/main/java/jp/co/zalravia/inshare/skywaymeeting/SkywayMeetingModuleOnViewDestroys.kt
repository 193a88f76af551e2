/*
 * Destroy callback that casts the view to SkywayVideoView; other views throw ClassCastException.
 */
package jp.co.zalravia.inshare.skywaymeeting

import android.view.View

class SkywayMeetingModuleOnViewDestroys : (View) -> Unit {
  override operator fun invoke(view: View) {
    (view as SkywayVideoView).destroy()
  }
}
