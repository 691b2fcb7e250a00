/* Stand-in for Expo's delegate wrapper: wraps the app's delegate and answers with its values. */
package expo.modules

import android.app.Activity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
  activity: Activity,
  isNewArchitectureEnabled: Boolean,
  delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName)
