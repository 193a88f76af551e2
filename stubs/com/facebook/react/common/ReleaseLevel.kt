// Stands in for React Native's ReleaseLevel: which features React Native turns on.
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
