// Stands in for React Native's ReactActivityDelegate: loads the activity's main component through
// the application's ReactHost and passes the activity's back and destroy on to it.
package com.facebook.react;

import android.os.Bundle;

public class ReactActivityDelegate {
  private final ReactActivity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public ReactHost getReactHost() {
    return ((ReactApplication) activity.getApplication()).getReactHost();
  }

  public void onCreate(Bundle savedInstanceState) {
    String name = getMainComponentName();
    if (name != null) getReactHost().loadComponent(activity, name);
  }

  /** True when the JS side took the back press. */
  public boolean onBackPressed() {
    return getReactHost().onBackPressed();
  }

  public void onDestroy() {
    getReactHost().onActivityDestroy(activity);
  }
}
