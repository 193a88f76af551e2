// Stands in for React Native's application-side API: ReactApplication, ReactHost, ReactPackage and
// ReactNativeApplicationEntryPoint. The host that runs the JS side is built by Expo's factory.
package com.facebook.react

import android.app.Activity
import android.content.Context

/** An application that owns a React host. */
interface ReactApplication {
    val reactHost: ReactHost
}

/** Runs the JS side for the activities that load a component. */
interface ReactHost {
    /** Shows the component [name] as [activity]'s content and starts the JS side. */
    fun loadComponent(activity: Activity, name: String)

    /** True when the JS side takes the back press. */
    fun onBackPressed(): Boolean

    /** The activity showing the component went away: its views are dropped. */
    fun onActivityDestroy(activity: Activity)

    /** The host goes away: its modules are destroyed. */
    fun destroy()
}

/** A package of native modules, listed by the app's PackageList. */
interface ReactPackage

object ReactNativeApplicationEntryPoint {
    /** Would load React Native's native libraries; the stand-in has none to load. */
    @JvmStatic
    fun loadReactNative(context: Context) {}
}
