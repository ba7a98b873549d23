/*
 * Registers the native side with React Native: createNativeModules supplies EZOpenSDKModule and
 * RNEZPlayerViewModule, and createViewManagers supplies RNEZPlayerViewManager.
 */
package com.elrolix.power.hems

import android.util.Log
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.uimanager.ViewManager

class EZVIZPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    val modules = listOf<ReactContextBaseJavaModule>(
      EZOpenSDKModule(reactContext),
      RNEZPlayerViewModule(reactContext),
    )
    // Logs each module's getName() value, the name JavaScript uses to look it up, so registration
    // can be checked in logcat.
    Log.d(TAG, "createNativeModules: ${modules.map { it.name }}")
    return modules
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    val managers = listOf(RNEZPlayerViewManager(reactContext))
    Log.d(TAG, "createViewManagers: ${managers.map { it.name }}")
    return managers
  }

  companion object {
    private const val TAG = "EZVIZPackage"
  }
}
