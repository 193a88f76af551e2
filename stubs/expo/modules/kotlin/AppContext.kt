// Stands in for Expo's AppContext and ModulesProvider: what a module reaches of the app through the
// host, and the list of modules that Expo's autolinking generates.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module

class AppContext(reactContext: Context?) {
    /** The React context (the application here); null once the host has gone away. */
    var reactContext: Context? = reactContext
        internal set
}

/** Implemented by the generated expo.modules.ExpoModulesPackageList. */
interface ModulesProvider {
    fun getModulesList(): List<Class<out Module>>
}
