/*
 * Returns the reflected KType of non-null Boolean whenever invoked.
 */
package jp.co.zalravia.inshare.skywaymeeting

object BooleanTypeOf : () -> kotlin.reflect.KType {
  override fun invoke(): kotlin.reflect.KType = kotlin.reflect.typeOf<Boolean>()
}
