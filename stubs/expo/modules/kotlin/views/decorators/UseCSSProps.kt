// Stands in for Expo's UseCSSProps decorator, which maps CSS style props (borders, shadows) onto the
// view; the stand-in's views take no style props, so it does nothing.
package expo.modules.kotlin.views.decorators

import android.view.View
import expo.modules.kotlin.views.ViewDefinitionBuilder

@Suppress("FunctionName", "UnusedReceiverParameter")
fun <T : View> ViewDefinitionBuilder<T>.UseCSSProps() {}
