/*
 * Hosts the React Native app in one activity. It renders the JS component registered as "main"
 * through a delegate wrapped for Expo modules, and it changes how back works on older Android
 * versions.
 */
package jp.zalravia.remoteinspection.sample

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is set before super.onCreate so that the first window is created with it.
    setTheme(R.style.AppTheme);
    // Passing null discards the saved instance state, so a recreated activity starts fresh instead
    // of restoring saved view state.
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled) {})

  /**
   * Align the back button behavior with Android S where moving root activities to background instead of finishing activities.
   */
  override fun invokeDefaultOnBackPressed() {
    // On API 30 and below, back sends the task to the background. moveTaskToBack(false) returns
    // false for a non-root activity, which then falls through to the default finish.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
        if (!moveTaskToBack(false)) {
            // For non-root activities, use the default implementation to finish them.
            super.invokeDefaultOnBackPressed()
        }
        return
    }

    // Use the default back button implementation on Android S
    super.invokeDefaultOnBackPressed()
  }
}
