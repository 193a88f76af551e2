// Stands in for Expo's ExpoView and the View definition's builder (Prop, OnViewDidUpdateProps,
// OnViewDestroys): a module's native view and how the host makes, updates and drops it.
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.fromJs
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

open class ExpoView(context: Context, val appContext: AppContext) : FrameLayout(context)

@Suppress("FunctionName")
class ViewDefinitionBuilder<T : View> internal constructor(private val viewClass: KClass<T>) {
    @PublishedApi
    internal val propSetters = linkedMapOf<String, Pair<KType, (T, Any?) -> Unit>>()
    private var didUpdate: ((T) -> Unit)? = null
    private var destroys: ((T) -> Unit)? = null

    /** A prop set by name; its value is converted from the JS value by the type P. */
    @Suppress("UNCHECKED_CAST")
    inline fun <reified P> Prop(name: String, noinline body: (T, P) -> Unit) {
        propSetters[name] = typeOf<P>() to { v, p -> body(v, p as P) }
    }

    fun OnViewDidUpdateProps(body: (T) -> Unit) { didUpdate = body }

    fun OnViewDestroys(body: (T) -> Unit) { destroys = body }

    internal fun create(context: Context, appContext: AppContext): T =
        viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

    /** Applies the given props by name (others are ignored), then OnViewDidUpdateProps. */
    internal fun update(view: View, props: Map<String, Any?>) {
        val v = viewClass.java.cast(view)
        for ((name, value) in props) {
            val (type, set) = propSetters[name] ?: continue
            set(v, fromJs(value, type, "prop '$name'"))
        }
        didUpdate?.invoke(v)
    }

    internal fun destroy(view: View) {
        destroys?.invoke(viewClass.java.cast(view))
    }
}
