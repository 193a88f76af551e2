/*
 * Returns the reflected KType of non-null String whenever invoked.
 */
package jp.co.zalravia.inshare.skywaymeeting

object StringTypeOf : () -> kotlin.reflect.KType {
  override fun invoke(): kotlin.reflect.KType = kotlin.reflect.typeOf<String>()
}
