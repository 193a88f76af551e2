/*
 * Returns the non-null String KType, equal to StringTypeOf's result.
 */
package jp.co.zalravia.inshare.skywaymeeting

object StringTypeOf2 : () -> kotlin.reflect.KType {
  override fun invoke(): kotlin.reflect.KType = kotlin.reflect.typeOf<String>()
}
