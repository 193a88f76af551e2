/*
 * Supplies the reflected KType for nullable String, so null is an accepted value.
 */
package jp.co.zalravia.inshare.skywaymeeting

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SkywayMeetingModuleProp2 : () -> KType {
  override fun invoke() = typeOf<String?>()
}
