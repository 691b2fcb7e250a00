/* Stand-in for React Native's ReactActivityDelegate: keeps the activity and its main component. */
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public Activity getActivity() {
    return activity;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }
}
