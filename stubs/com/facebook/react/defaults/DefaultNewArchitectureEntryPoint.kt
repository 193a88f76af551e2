// Stands in for React Native's DefaultNewArchitectureEntryPoint: the New Architecture's settings.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
    @JvmStatic
    val fabricEnabled: Boolean = true

    @JvmStatic
    var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
}
