/*
 * Supplies the reflected KType for nullable Boolean, so null is an accepted value.
 */
package jp.co.zalravia.inshare.skywaymeeting

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SkywayMeetingModuleProp5 : () -> KType {
  override fun invoke() = typeOf<Boolean?>()
}
