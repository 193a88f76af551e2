// Stands in for Expo's Module and ModuleDefinition DSL: a native module described by definition()
// (Name, Events, OnCreate, OnDestroy, Function, AsyncFunction, View).
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.AsyncFunctionBuilder
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass

abstract class Module {
    /** Bound by the host before OnCreate runs. */
    lateinit var appContext: AppContext
        internal set

    internal var emitter: ((String, Any?) -> Unit)? = null

    abstract fun definition(): ModuleDefinitionData

    /** Delivers the event to the JS side's listeners at once (only the names given to Events). */
    fun sendEvent(name: String, body: Map<String, Any?>? = null) {
        emitter?.invoke(name, body)
    }
}

class ModuleDefinitionData internal constructor(
    val name: String,
    val events: Set<String>,
    val onCreate: (() -> Unit)?,
    val onDestroy: (() -> Unit)?,
    val functions: Map<String, () -> Any?>,
    val asyncFunctions: Map<String, AsyncFunctionBuilder>,
    val view: ViewDefinitionBuilder<*>?,
)

@Suppress("FunctionName", "UnusedReceiverParameter")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()

@Suppress("FunctionName")
class ModuleDefinitionBuilder internal constructor() {
    private var moduleName = ""
    private val eventNames = mutableSetOf<String>()
    private var create: (() -> Unit)? = null
    private var destroy: (() -> Unit)? = null
    private val syncFns = mutableMapOf<String, () -> Any?>()
    private val asyncFns = mutableMapOf<String, AsyncFunctionBuilder>()
    private var viewDef: ViewDefinitionBuilder<*>? = null

    fun Name(name: String) { moduleName = name }

    fun Events(vararg names: String) { eventNames += names }

    fun OnCreate(body: () -> Unit) { create = body }

    fun OnDestroy(body: () -> Unit) { destroy = body }

    /** A function that settles at once (no arguments). */
    fun Function(name: String, body: () -> Any?) { syncFns[name] = body }

    /** Give it its body with the infix `Coroutine`. */
    fun AsyncFunction(name: String): AsyncFunctionBuilder = AsyncFunctionBuilder(name).also { asyncFns[name] = it }

    fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
        viewDef = ViewDefinitionBuilder(viewClass).apply(body)
    }

    internal fun build() = ModuleDefinitionData(moduleName, eventNames, create, destroy, syncFns, asyncFns, viewDef)
}
