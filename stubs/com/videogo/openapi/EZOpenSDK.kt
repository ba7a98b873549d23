// Stand-in for the EZVIZ camera SDK's EZOpenSDK (the SDK is not served; a camera and EZVIZ's cloud
// stand behind it). It has an instance once initialised with an app key, creates stand-in players,
// and downloads a recording as an MP4 file that holds no video, as no camera is reachable.
package com.videogo.openapi

import android.app.Application
import java.io.File
import java.io.IOException
import java.util.Calendar
import kotlin.concurrent.thread

class EZOpenSDK private constructor() {
  /** The cloud that would check the token is not part of the stand-in. */
  fun setAccessToken(accessToken: String?) {}

  fun createPlayer(deviceSerial: String, cameraNo: Int): EZPlayer = EZPlayer(deviceSerial, cameraNo)

  fun releasePlayer(player: EZPlayer) = player.release()

  /** Nothing is written until the task is started. */
  @Suppress("UNUSED_PARAMETER")
  fun createDownloadTask(
    deviceSerial: String,
    cameraNo: Int,
    startTime: Calendar,
    endTime: Calendar,
    verifyCode: String?,
    mp4Path: String,
    callback: EZOpenSDKListener.EZStreamDownloadCallback
  ) = EZStreamDownloadTask(mp4Path, callback)

  companion object {
    @Volatile
    private var instance: EZOpenSDK? = null

    /** Refuses a blank app key. */
    @JvmStatic
    fun initLib(application: Application, appKey: String): Boolean {
      if (appKey.isBlank()) return false
      instance = instance ?: EZOpenSDK()
      return true
    }

    @JvmStatic
    fun getInstance(): EZOpenSDK? = instance
  }
}

class EZStreamDownloadTask internal constructor(
  private val mp4Path: String,
  private val callback: EZOpenSDKListener.EZStreamDownloadCallback
) {
  /** Writes the file on a worker thread, then reports its path, or the error when it cannot be written. */
  fun start() {
    thread(name = "EZStreamDownload") {
      try {
        File(mp4Path).writeBytes(EMPTY_MP4)
      } catch (_: IOException) {
        callback.onError(EZOpenSDKListener.EZStreamDownloadError.FILE_WRITE_FAILED)
        return@thread
      }
      callback.onSuccess(mp4Path)
    }
  }

  private companion object {
    /** An MP4 file type box ("ftyp", brand "isom") and no media. */
    val EMPTY_MP4 = byteArrayOf(0, 0, 0, 16) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0)
  }
}
