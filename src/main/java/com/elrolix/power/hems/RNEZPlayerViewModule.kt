/*
 * Exposes to JavaScript a promise-based read of a player view's OSD time in milliseconds, keyed by
 * React view tag. It first tries the lookup on RNEZPlayerView; on a miss it queues a UI block that
 * resolves the tag through the native view hierarchy. Every failure path resolves 0 rather than
 * rejecting.
 */
package com.elrolix.power.hems

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.UIManagerModule

@ReactModule(name = RNEZPlayerViewModule.NAME)
class RNEZPlayerViewModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  companion object {
    /**
     * Serves as both the annotation name and getName's result, so JavaScript reaches this module
     * under this single string.
     */
    const val NAME = "RNEZPlayerView"
    private const val TAG = "RNEZPlayerViewModule"
  }

  override fun getName(): String = NAME

  @ReactMethod
  fun getOSDTime(reactTag: Int, promise: Promise) {
    Log.d(TAG, "getOSDTime called, reactTag=$reactTag")
    val view = RNEZPlayerView.findByReactTag(reactTag)
    if (view != null) {
      val osdMs = view.getOSDTimeMs()
      Log.d(TAG, "getOSDTime resolved by registry, reactTag=$reactTag, osdMs=$osdMs")
      // Converted to Double to match the bridge's numeric type, while the fallback paths resolve
      // an integer 0.
      promise.resolve(osdMs.toDouble())
      return
    }

    val uiManager = reactApplicationContext.getNativeModule(UIManagerModule::class.java)
    if (uiManager == null) {
      Log.w(TAG, "getOSDTime: UIManagerModule is null, reactTag=$reactTag")
      promise.resolve(0)
      return
    }

    // The block runs later on the UI thread, so the promise settles after this method has already
    // returned.
    uiManager.addUIBlock { nativeViewHierarchyManager ->
      try {
        val resolved = nativeViewHierarchyManager.resolveView(reactTag)
        if (resolved is RNEZPlayerView) {
          val osdMs = resolved.getOSDTimeMs()
          Log.d(TAG, "getOSDTime resolved by UIManager, reactTag=$reactTag, osdMs=$osdMs")
          promise.resolve(osdMs.toDouble())
        } else {
          val typeName = try {
            resolved?.javaClass?.name ?: "null"
          } catch (_: Throwable) {
            "unknown"
          }
          Log.w(TAG, "getOSDTime: view not found or wrong type, reactTag=$reactTag, view=$typeName")
          promise.resolve(0)
        }
      } catch (e: Throwable) {
        Log.w(TAG, "getOSDTime error, reactTag=$reactTag", e)
        promise.resolve(0)
      }
    }
  }
}
