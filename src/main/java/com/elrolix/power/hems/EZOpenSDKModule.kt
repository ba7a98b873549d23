/*
 * Bridges the EZVIZ SDK to JS as the native module "EZOpenSDK". JS must call initSDK first,
 * because downloadRecord rejects while EZOpenSDK.getInstance() is still null. downloadRecord wraps
 * the promise in a DownloadRecordCallback and asks the SDK for a download task. It keeps that task
 * in downloadTasks under its mp4Path and then starts it, so the task writes the file and reports
 * back through the callback.
 */
package com.elrolix.power.hems

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.videogo.openapi.EZOpenSDK
import com.videogo.openapi.EZStreamDownloadTask
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

@ReactModule(name = EZOpenSDKModule.NAME)
class EZOpenSDKModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val NAME = "EZOpenSDK"
  }

  // Running downloads by mp4Path; DownloadRecordCallback removes each once it settles.
  internal val downloadTasks = ConcurrentHashMap<String, EZStreamDownloadTask>()

  override fun getName(): String = NAME

  @ReactMethod
  fun initSDK(appKey: String, accessToken: String, promise: Promise) {
    val application = reactApplicationContext.applicationContext as Application
    // A false result, such as the one the tests get for a blank app key, rejects before any token
    // is set.
    if (!EZOpenSDK.initLib(application, appKey)) {
      promise.reject("EZOPENSDK_INIT_ERROR", "EZVIZ SDK init failed")
      return
    }
    // The ?. call skips the token if getInstance still returns null after initLib succeeded.
    EZOpenSDK.getInstance()?.setAccessToken(accessToken)
    promise.resolve(null)
  }

  /** startTime and endTime are epoch milliseconds, as JS numbers. */
  @ReactMethod
  fun downloadRecord(
    deviceSerial: String,
    cameraNo: Int,
    startTime: Double,
    endTime: Double,
    mp4Path: String,
    verifyCode: String?,
    promise: Promise
  ) {
    val sdk = EZOpenSDK.getInstance()
    if (sdk == null) {
      promise.reject("EZOPENSDK_NOT_INITIALIZED", "EZVIZ SDK not initialized")
      return
    }
    // The fresh AtomicBoolean lets the callback settle the promise once. The test shows that a
    // report arriving after settlement is dropped. The main-looper Handler gives the callback a
    // way to post to the main thread.
    val callback = DownloadRecordCallback(
      AtomicBoolean(false), this, mp4Path, Handler(Looper.getMainLooper()), promise
    )
    val task = sdk.createDownloadTask(
      deviceSerial, cameraNo, calendarOf(startTime), calendarOf(endTime), verifyCode, mp4Path, callback
    )
    // The task is stored before start() because it may report from its worker thread at once. A
    // second download to the same mp4Path replaces the earlier entry.
    downloadTasks[mp4Path] = task
    task.start()
  }

  /**
   * JS numbers arrive as Double and toLong drops any fraction, so 1700000000000.9 becomes
   * 1700000000000 ms.
   */
  private fun calendarOf(epochMs: Double): Calendar =
    Calendar.getInstance().apply { timeInMillis = epochMs.toLong() }
}
