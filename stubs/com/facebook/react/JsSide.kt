// Stands in for the JS bundle that React Native would load: the program (start or test) sets
// JsBundle.main, which gets the JS side's API when the component "main" loads.
package com.facebook.react

import android.view.View

/** How a call settled: its result, or the rejection's code and message. */
data class Settled(val result: Any?, val code: String? = null, val message: String? = null)

/** What the JS side can do with the host. Values are JSON-like: List, Map, String, Number, Boolean, null. */
interface JsSide {
    /** Calls [module].[function]; [settle] gets the outcome on the main thread. */
    fun call(module: String, function: String, args: List<Any?>, settle: (Settled) -> Unit)

    /** Listens to the events [module] sends. */
    fun addListener(module: String, listener: (name: String, body: Any?) -> Unit)

    /** Creates the native view [id] (the one native view type) or updates its props. */
    fun view(id: String, props: Map<String, Any?>): View

    /** Removes the view [id]. */
    fun unview(id: String)

    /** The views by id. */
    val views: Map<String, View>

    /** Takes back presses when it returns true. */
    var onBack: (() -> Boolean)?
}

object JsBundle {
    /** Played with the JS side's API when the component "main" loads. */
    @JvmStatic
    var main: ((JsSide) -> Unit)? = null
}
