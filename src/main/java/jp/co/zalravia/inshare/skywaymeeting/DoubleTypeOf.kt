/*
 * Returns the reflected KType of non-null Double whenever invoked.
 */
package jp.co.zalravia.inshare.skywaymeeting

object DoubleTypeOf : () -> kotlin.reflect.KType {
  override fun invoke(): kotlin.reflect.KType = kotlin.reflect.typeOf<Double>()
}
