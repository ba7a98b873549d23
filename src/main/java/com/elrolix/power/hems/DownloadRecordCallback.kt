/*
 * Settles a React Native promise once when an EZOpenSDK stream download ends. Whichever callback
 * first flips the shared resolved flag removes mp4Path from the module's downloadTasks and posts
 * the result to mainHandler.
 */
package com.elrolix.power.hems

import android.os.Handler
import com.facebook.react.bridge.Promise
import com.videogo.openapi.EZOpenSDKListener
import java.util.concurrent.atomic.AtomicBoolean

internal class DownloadRecordCallback(
  private val resolved: AtomicBoolean,
  private val module: EZOpenSDKModule,
  private val mp4Path: String,
  private val mainHandler: Handler,
  private val promise: Promise
) : EZOpenSDKListener.EZStreamDownloadCallback {
  override fun onSuccess(path: String?) {
    if (!resolved.compareAndSet(false, true)) {
      return
    }
    module.downloadTasks.remove(mp4Path)
    // Falls back to mp4Path when the SDK reports a null path.
    mainHandler.post { promise.resolve(path ?: mp4Path) }
  }

  override fun onError(error: EZOpenSDKListener.EZStreamDownloadError?) {
    if (!resolved.compareAndSet(false, true)) {
      return
    }
    module.downloadTasks.remove(mp4Path)
    mainHandler.post {
      promise.reject("EZOPENSDK_DOWNLOAD_ERROR", error?.name ?: "download failed")
    }
  }
}
