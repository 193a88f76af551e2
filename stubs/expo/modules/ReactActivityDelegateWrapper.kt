// Stands in for Expo's ReactActivityDelegateWrapper, which lets Expo packages hook the activity's
// lifecycle: no package of this app does, so it only forwards to the wrapped delegate.
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost

@Suppress("UNUSED_PARAMETER")
class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
    override fun getMainComponentName(): String? = delegate.mainComponentName

    override fun getReactHost(): ReactHost = delegate.reactHost

    override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

    override fun onBackPressed(): Boolean = delegate.onBackPressed()

    override fun onDestroy() = delegate.onDestroy()
}

/** Stands in for Expo's ApplicationLifecycleDispatcher: no package of this app listens to the application. */
@Suppress("UNUSED_PARAMETER")
object ApplicationLifecycleDispatcher {
    @JvmStatic
    fun onApplicationCreate(application: android.app.Application) {}

    @JvmStatic
    fun onConfigurationChanged(application: android.app.Application, newConfig: android.content.res.Configuration) {}
}
