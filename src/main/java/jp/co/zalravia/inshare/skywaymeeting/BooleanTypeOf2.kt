/*
 * Returns the reflected KType of non-null Boolean, same as BooleanTypeOf.
 */
package jp.co.zalravia.inshare.skywaymeeting

object BooleanTypeOf2 : () -> kotlin.reflect.KType {
  override fun invoke(): kotlin.reflect.KType = kotlin.reflect.typeOf<Boolean>()
}
