// Stand-in for expo-modules-core's ReactActivityDelegateWrapper (served only as sources that need
// Gradle and CMake): a ReactActivityDelegate that forwards the activity's calls to the delegate it
// wraps. Expo's lifecycle listeners are not part of it.
package expo.modules

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceManager
import com.facebook.react.modules.core.PermissionListener

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  @Suppress("UNUSED_PARAMETER") isNewArchEnabled: Boolean,
  private val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun getMainComponentName(): String? = delegate.mainComponentName
  override fun getReactHost(): ReactHost? = delegate.reactHost
  override fun getReactInstanceManager(): ReactInstanceManager = delegate.reactInstanceManager
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
  override fun onResume() = delegate.onResume()
  override fun onPause() = delegate.onPause()
  override fun onUserLeaveHint() = delegate.onUserLeaveHint()
  override fun onDestroy() = delegate.onDestroy()
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    delegate.onActivityResult(requestCode, resultCode, data)
  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = delegate.onKeyDown(keyCode, event)
  override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean = delegate.onKeyUp(keyCode, event)
  override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean = delegate.onKeyLongPress(keyCode, event)
  override fun onBackPressed(): Boolean = delegate.onBackPressed()
  override fun onNewIntent(intent: Intent?): Boolean = delegate.onNewIntent(intent)
  override fun onWindowFocusChanged(hasFocus: Boolean) = delegate.onWindowFocusChanged(hasFocus)
  override fun onConfigurationChanged(newConfig: Configuration) = delegate.onConfigurationChanged(newConfig)
  override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?) =
    delegate.requestPermissions(permissions, requestCode, listener)
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
    delegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
}
