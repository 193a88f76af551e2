// Stands in for React Native's ReactActivity: an Activity that shows the JS component named by
// getMainComponentName() through its ReactActivityDelegate.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate delegate;

  /** The name of the component that the JS side registered; null when the activity names none. */
  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  public ReactActivityDelegate getReactActivityDelegate() {
    return delegate;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
    delegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (delegate != null) delegate.onDestroy();
  }

  /** Back goes to the JS side first; what it does not take goes to invokeDefaultOnBackPressed. */
  @Override
  public void onBackPressed() {
    if (delegate == null || !delegate.onBackPressed()) invokeDefaultOnBackPressed();
  }

  /** What back does when the JS side does not take it: Activity's own back, which finishes. */
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
