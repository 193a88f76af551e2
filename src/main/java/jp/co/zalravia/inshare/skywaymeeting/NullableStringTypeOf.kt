/*
 * Returns the reflected KType of String marked nullable, unlike StringTypeOf.
 */
package jp.co.zalravia.inshare.skywaymeeting

object NullableStringTypeOf : () -> kotlin.reflect.KType {
  override fun invoke(): kotlin.reflect.KType = kotlin.reflect.typeOf<String?>()
}
