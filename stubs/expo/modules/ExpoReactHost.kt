// Stands in for Expo's ExpoReactHostFactory, ExpoModulesPackage and the React host they build: the
// host creates the modules that expo.modules.ExpoModulesPackageList lists, binds them to an
// AppContext over the application, runs the JS side (com.facebook.react.JsBundle) when the
// component "main" loads, and carries its calls, events and views.
package expo.modules

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.facebook.react.JsBundle
import com.facebook.react.JsSide
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.Settled
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModulesProvider
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

object ExpoReactHostFactory {
    @JvmStatic
    fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
        ExpoReactHost(context, packageList)
}

/** The package of Expo modules: reads the generated list by its class name, as Expo does. */
class ExpoModulesPackage : ReactPackage {
    fun modulesList(): List<Class<out Module>> =
        (Class.forName("expo.modules.ExpoModulesPackageList").getDeclaredConstructor().newInstance() as ModulesProvider)
            .getModulesList()
}

private class ExpoReactHost(context: Context, packages: List<ReactPackage>) : ReactHost, JsSide {
    // Each AsyncFunction runs as a coroutine on main: views and the meeting's state live there.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val appContext = AppContext(context)
    private val modules = mutableMapOf<String, ModuleDefinitionData>()
    private val listeners = CopyOnWriteArrayList<Pair<String, (String, Any?) -> Unit>>()
    private val shown = linkedMapOf<String, View>()
    private var root: FrameLayout? = null
    override var onBack: (() -> Boolean)? = null
    override val views: Map<String, View> get() = shown

    init {
        for (cls in packages.filterIsInstance<ExpoModulesPackage>().flatMap { it.modulesList() }) {
            val module = cls.getDeclaredConstructor().newInstance()
            module.appContext = appContext
            val def = module.definition()
            module.emitter = { name, body -> emit(def, name, body) }
            modules[def.name] = def
        }
        modules.values.forEach { it.onCreate?.invoke() }
    }

    private fun emit(def: ModuleDefinitionData, name: String, body: Any?) {
        if (name !in def.events) {
            Log.w("ExpoModulesCore", "${def.name} sent '$name', which it does not declare")
            return
        }
        for ((module, listener) in listeners) if (module == def.name) listener(name, body)
    }

    override fun loadComponent(activity: Activity, name: String) {
        root = FrameLayout(activity).also { activity.setContentView(it) }
        // Any name other than "main" is only logged here. React Native instead reports an
        // unregistered component as an Invariant Violation on the JS side.
        if (name == "main") JsBundle.main?.invoke(this) else Log.e("ReactNative", "'$name' has not been registered")
    }

    override fun onBackPressed(): Boolean = onBack?.invoke() ?: false

    override fun onActivityDestroy(activity: Activity) {
        if (root?.context !== activity) return
        shown.keys.toList().forEach(::unview)
        root = null
    }

    override fun destroy() {
        root?.let { onActivityDestroy(it.context as Activity) }
        modules.values.forEach { it.onDestroy?.invoke() }
        scope.cancel()
        appContext.reactContext = null
    }

    override fun call(module: String, function: String, args: List<Any?>, settle: (Settled) -> Unit) {
        val def = modules[module]
        def?.functions?.get(function)?.let { return settle(outcome { it() }) }
        val fn = def?.asyncFunctions?.get(function)?.takeIf { it.body != null }
            ?: return settle(Settled(null, "ERR_NOT_A_FUNCTION", "$module.$function is not a function"))
        scope.launch { settle(outcome { fn.body!!(this, fn.convert(args)) }) }
    }

    private inline fun outcome(block: () -> Any?): Settled =
        try {
            Settled(block().takeIf { it != Unit })
        } catch (e: CodedException) {
            Settled(null, e.code, e.message)
        } catch (e: Throwable) {
            Settled(null, "ERR_UNEXPECTED", e.message ?: e.toString())
        }

    override fun addListener(module: String, listener: (name: String, body: Any?) -> Unit) {
        listeners += module to listener
    }

    override fun view(id: String, props: Map<String, Any?>): View {
        val def = modules.values.firstNotNullOfOrNull { it.view } ?: error("no module defines a view")
        val parent = root ?: error("no component is loaded")
        val old = shown[id]
        val v = old ?: def.create(parent.context, appContext)
        def.update(v, props)
        if (old == null) {
            shown[id] = v
            parent.addView(v, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        return v
    }

    override fun unview(id: String) {
        val v = shown.remove(id) ?: return
        root?.removeView(v)
        modules.values.firstNotNullOfOrNull { it.view }?.destroy(v)
    }
}
