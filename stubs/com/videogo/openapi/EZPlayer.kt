// Stand-in for the EZVIZ SDK's player (the SDK is not served; no camera is reachable). It keeps the
// play state, answers on the handler it is given with 102 once live play is ready and 205 once
// playback is ready, shows the time a camera would (now when live, the playback position
// otherwise), and logs each action under the tag "EZPlayer".
package com.videogo.openapi

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import java.util.Calendar

class EZPlayer internal constructor(private val deviceSerial: String, private val cameraNo: Int) {
  private var handler: Handler? = null
  private var surface: SurfaceTexture? = null
  private var live = false
  private var playback = false
  private var playbackEndMs = 0L
  // Position when playback last started, paused or sought; it advances from resumedAt while running.
  private var positionMs = 0L
  private var resumedAt = NOT_RUNNING

  fun setHandler(handler: Handler?) {
    this.handler = handler
  }

  fun setSurfaceEx(surface: SurfaceTexture?) {
    this.surface = surface
  }

  fun setPlayVerifyCode(verifyCode: String?) {
    log("verify code set")
  }

  /** Fails without a surface to show on. */
  fun startRealPlay(): Boolean {
    if (surface == null) return false
    stopPlayback()
    live = true
    log("startRealPlay")
    handler?.sendEmptyMessage(MSG_REALPLAY_PLAY_SUCCESS)
    return true
  }

  fun stopRealPlay() {
    live = false
  }

  /** Fails without a surface to show on. */
  fun startPlayback(startTime: Calendar, endTime: Calendar): Boolean {
    if (surface == null) return false
    live = false
    playback = true
    positionMs = startTime.timeInMillis
    playbackEndMs = endTime.timeInMillis
    resumedAt = SystemClock.elapsedRealtime()
    log("startPlayback")
    handler?.sendEmptyMessage(MSG_REMOTEPLAYBACK_PLAY_SUCCESS)
    return true
  }

  fun stopPlayback() {
    playback = false
    resumedAt = NOT_RUNNING
  }

  fun pausePlayback() {
    if (!playback || resumedAt == NOT_RUNNING) return
    positionMs = position()
    resumedAt = NOT_RUNNING
  }

  fun resumePlayback() {
    if (playback && resumedAt == NOT_RUNNING) resumedAt = SystemClock.elapsedRealtime()
  }

  fun seekPlayback(time: Calendar) {
    if (!playback) return
    positionMs = time.timeInMillis
    if (resumedAt != NOT_RUNNING) resumedAt = SystemClock.elapsedRealtime()
  }

  /** Null while nothing plays. */
  fun getOSDTime(): Calendar? = when {
    live -> Calendar.getInstance()
    playback -> Calendar.getInstance().apply { timeInMillis = position() }
    else -> null
  }

  fun openSound() = log("openSound")

  fun closeSound() = log("closeSound")

  fun startVoiceTalk() = log("startVoiceTalk")

  fun stopVoiceTalk() = log("stopVoiceTalk")

  internal fun release() {
    stopRealPlay()
    stopPlayback()
    handler = null
    surface = null
  }

  private fun position(): Long =
    if (resumedAt == NOT_RUNNING) positionMs
    else minOf(playbackEndMs, positionMs + SystemClock.elapsedRealtime() - resumedAt)

  private fun log(action: String) {
    Log.i(TAG, "$deviceSerial/$cameraNo: $action")
  }

  private companion object {
    const val TAG = "EZPlayer"
    const val MSG_REALPLAY_PLAY_SUCCESS = 102
    const val MSG_REMOTEPLAYBACK_PLAY_SUCCESS = 205
    const val NOT_RUNNING = -1L
  }
}
