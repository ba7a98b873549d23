/*
 * A React Native view that plays a camera's live or recorded video into a TextureView it owns,
 * driving a player SDK that it reaches only through reflection. Props from the React side lead to
 * maybeAutoStart, which calls start or startPlayback once the surface exists and a request id is
 * positive. A start issued before the surface exists is parked in pendingRequestId and
 * pendingPlayback. Each start retires the old player, creates a new one and hooks a main-looper
 * Handler that forwards SDK messages as events stamped with activeRequestId. Success is signalled
 * only by a later "firstFrame" message, sent when an SDK ready code has arrived and the texture
 * then updates.
 */
package com.elrolix.power.hems

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap

class RNEZPlayerView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
) : FrameLayout(context, attrs), TextureView.SurfaceTextureListener {

  companion object {
    private const val TAG = "RNEZPlayerView"
    // 1970-01-01 到 2000-01-01 的差值（毫秒），用于检测 OSD 时间是否相对于某个偏移。
    private const val EPOCH_2000_MS = 946684800000L

    // Keep a registry so module-level control can find the view by React tag.
    private val viewRegistry = ConcurrentHashMap<Int, WeakReference<RNEZPlayerView>>()
    /**
     * Returns null both when no entry exists for the tag and when the view has already been
     * garbage collected. Entries are keyed by the view id, added on attach and when the surface
     * becomes available, and removed on detach.
     */
    fun findByReactTag(reactTag: Int): RNEZPlayerView? = viewRegistry[reactTag]?.get()
  }
  /**
   * Fills the whole frame; its SurfaceTexture is what gets passed to the SDK player through
   * setSurfaceEx.
   */
  private val surface = TextureView(context)

  var deviceSerial: String? = null
  /**
   * Passed to createPlayer and recorded in playerCameraNo, so changing it between starts leads to
   * a different player.
   */
  var cameraNo: Int = 1
  var validateCode: String? = null
  var autoPlay: Boolean = true
  var mode: String? = null
  /**
   * Default request id for start and startPlayback; auto-start only happens while it is above
   * zero.
   */
  var playRequestId: Long = 0
  var playbackSource: String? = null
  /**
   * Epoch milliseconds; startPlayback needs both values above zero and the end after the start.
   */
  var playbackStartTime: Long = 0
  var playbackEndTime: Long = 0

  private var isPlaying: Boolean = false
  private var isPlayback: Boolean = false
  /**
   * Together with sdkPlaybackReady this gates the one-shot "firstFrame" message in
   * onSurfaceTextureUpdated; both are cleared on every stop, retire and error.
   */
  private var waitingForFirstFrame: Boolean = false
  private var sdkPlaybackReady: Boolean = false
  private var surfaceReady: Boolean = false
  private var destroyed: Boolean = false
  /**
   * Written into every emitted event and captured by the player handler, so messages from an older
   * request are dropped.
   */
  private var activeRequestId: Long = 0
  /**
   * Zero means no start is deferred; pendingPlayback tells maybeAutoStart whether to resume it as
   * live or as playback.
   */
  private var pendingRequestId: Long = 0
  private var pendingPlayback: Boolean = false
  // keep a reference to the SDK player and serial so we don't recreate it every start
  private var player: Any? = null
  private var playerSerial: String? = null
  /**
   * -1 marks that no player exists; releasePlayer restores this value.
   */
  private var playerCameraNo: Int = -1
  // handler registered on the SDK player to read messages
  private var playerHandler: Handler? = null
  // last playback start (ms) to help normalize some SDK OSD times
  private var lastPlaybackStartMs: Long = 0

  /**
   * The setter pushes the value to the SDK only while something plays; otherwise start,
   * startPlayback and the ready-message handler apply it later.
   */
  var muted: Boolean = true
    set(value) {
      field = value
      if (isPlaying || isPlayback) setMutedInternal(value)
    }

  init {
    addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    surface.surfaceTextureListener = this
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // register in a simple registry for module-level calls
    if (id != View.NO_ID) {
      viewRegistry[id] = WeakReference(this)
      Log.d(TAG, "onAttachedToWindow: register view id=$id")
    }
    // The surface is often not ready yet at attach time, so this call usually does nothing until
    // onSurfaceTextureAvailable runs it again.
    maybeAutoStart()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    if (id != View.NO_ID) {
      viewRegistry.remove(id)
      Log.d(TAG, "onDetachedFromWindow: unregister view id=$id")
    }
    // stop() also sets autoPlay to false, so a view that is reattached will not auto-start unless
    // autoPlay is set again.
    stop()
  }

  /**
   * A deferred request wins over autoPlay. For example, start(7) called before the surface exists
   * stores 7, and when the surface arrives start(7) runs and the pending id is cleared first.
   */
  private fun maybeAutoStart() {
    val startId = pendingRequestId
    if (startId > 0 && surfaceReady) {
      // a start was deferred until the surface became available
      pendingRequestId = 0
      if (pendingPlayback) {
        startPlayback(startId)
      } else {
        start(startId)
      }
      return
    }
    if (autoPlay && playRequestId > 0 && surfaceReady) {
      if (!deviceSerial.isNullOrBlank()) {
        if (isPlaybackMode()) {
          // In playback mode an incomplete or reversed range silently skips the auto-start instead
          // of reaching startPlayback's error event.
          if (playbackStartTime > 0 && playbackEndTime > playbackStartTime) {
            startPlayback()
          }
          return
        }
        start()
      }
    }
  }

  fun onPropsUpdated() {
    maybeAutoStart()
  }

  private fun isPlaybackMode(): Boolean {
    // A null mode or " Playback " with spaces around it is handled by the trim and the
    // case-insensitive compare; anything other than "playback" means live.
    return (mode?.trim() ?: "").equals("playback", ignoreCase = true)
  }

  /**
   * Flow: defer if there is no surface, hand off to startPlayback in playback mode, skip exact
   * repeats, then retire the old player, create a fresh one, bind the surface and call
   * startRealPlay.
   */
  fun start(requestId: Long = playRequestId) {
    if (destroyed) return
    if (!surfaceReady) {
      // Surface not ready yet. Defer actual start until the surface becomes available.
      pendingRequestId = requestId
      pendingPlayback = false
      return
    }
    if (isPlaybackMode()) {
      // Fall back to playback mode if requested
      startPlayback(requestId)
      return
    }
    val serial = deviceSerial?.trim().orEmpty()
    // A repeat with the same request id, serial and camera while live is already playing is
    // ignored, so re-rendered props do not restart the stream.
    if (isPlaying && activeRequestId == requestId && playerSerial == serial && playerCameraNo == cameraNo) {
      // avoid duplicate starts
      return
    }
    // retirePlayer stops and releases any current player and clears isPlaying and isPlayback, so a
    // new player is created below.
    retirePlayer()
    activeRequestId = requestId
    pendingRequestId = 0
    // Emitted after activeRequestId is updated, so this event and any error that follows carry the
    // new request id.
    sendMessage("start")

    if (serial.isEmpty()) {
      sendError("device serial is required")
      return
    }

    try {
      // The EZVIZ SDK is accessed through reflection only.
      if (player != null && (playerSerial != serial || playerCameraNo != cameraNo)) {
        // stop old player
        stop()
      }

      if (player == null) {
        // try to obtain SDK singleton via reflection: EZOpenSDK.getInstance() or EZGlobalSDK.getInstance()
        var sdkInstance: Any? = Class.forName("com.videogo.openapi.EZOpenSDK").getMethod("getInstance").invoke(null)
        if (sdkInstance == null) {
          sdkInstance = Class.forName("com.videogo.openapi.EZGlobalSDK").getMethod("getInstance").invoke(null)
        }

        if (sdkInstance == null) {
          sendError("EZVIZ SDK not initialized")
          return
        }

        // createPlayer(deviceSerial, cameraNo)
        val createPlayerMethod = sdkInstance.javaClass.getMethod("createPlayer", String::class.java, Int::class.javaPrimitiveType)
        player = createPlayerMethod.invoke(sdkInstance, serial, cameraNo)
        playerSerial = serial
        playerCameraNo = cameraNo
        // register handler to receive playback/state messages
        setupPlayerHandler()
      }

  // hand the TextureView's SurfaceTexture to the SDK player when available
  val st: SurfaceTexture? = surface.getSurfaceTexture()
  if (st != null) {
  // use setSurfaceEx(SurfaceTexture)
  player!!.javaClass.getMethod("setSurfaceEx", SurfaceTexture::class.java).invoke(player, st)
        // if validateCode provided, set it
        val code = validateCode
        // A failure to set the verify code is swallowed, so playback is still attempted without
        // it.
        if (code != null) {
          try {
            player!!.javaClass.getMethod("setPlayVerifyCode", String::class.java).invoke(player, code)
          } catch (_: Throwable) {}
        }

        if (isPlayback) {
          // ensure playback stopped before switching to live
          stopPlayback()
        }

  val startRealPlayMethod = player!!.javaClass.getMethod("startRealPlay")
  // Both flags are reset before the call, so firstFrame waits for a ready code that follows this
  // start.
  waitingForFirstFrame = true
  sdkPlaybackReady = false
  val startRes = startRealPlayMethod.invoke(player)
        // A void or non-Boolean result counts as success; only an explicit false is reported as a
        // failure.
        val okStart = startRes as? Boolean ?: true
        if (okStart == false) {
          sendError("startRealPlay failed")
          return
        }

  setMutedInternal(muted)
  isPlaying = true
  isPlayback = false
  // do not emit success here; wait for SDK message indicating OSD/first frame
      }
    } catch (e: Throwable) {
      sendError(e.message ?: "start failed")
      Log.w(TAG, "start error", e)
    }
  }

  fun stop() {
    // Clearing autoPlay and the pending id keeps maybeAutoStart from restarting playback after an
    // explicit stop.
    autoPlay = false
    pendingRequestId = 0
    waitingForFirstFrame = false
    sdkPlaybackReady = false
    try {
      // The branch follows what plays (the mode only when nothing does); both release the player.
      if (isPlayback || (isPlaybackMode() && !isPlaying)) {
        stopPlayback()
        releasePlayer()
      } else {
    player?.let { p ->
      try {
        p.javaClass.getMethod("stopRealPlay").invoke(p)
      } catch (e: Throwable) {
        // ignore stop errors but ensure player is released
      } finally {
        // release SDK player instance on stop to free resources
        releasePlayer()
      }
    }
        // Only the live branch clears isPlaying and emits "stop"; the playback branch reports
        // through stopPlayback's own "stopPlayback" message.
        isPlaying = false
        sendMessage("stop")
      }
    } catch (e: Throwable) {
    }
  }

  /**
   * Mirrors start but calls startPlayback(Calendar, Calendar) with the configured time range, and
   * it checks the range before touching the SDK.
   */
  fun startPlayback(requestId: Long = playRequestId) {
    if (destroyed) return
    if (!surfaceReady) {
      pendingRequestId = requestId
      pendingPlayback = true
      return
    }
    // Only the request id is compared here, so a repeat with the same id is ignored even if the
    // serial or range changed.
    if (isPlayback && activeRequestId == requestId) return
    val serial = deviceSerial?.trim().orEmpty()
    retirePlayer()
    activeRequestId = requestId
    pendingRequestId = 0
    sendMessage("startPlayback")

    if (serial.isEmpty()) {
      sendError("device serial is required")
      return
    }

    val start = playbackStartTime
    val end = playbackEndTime
    // For example, start = 1000 and end = 1000 fails because end <= start, and so does any range
    // where either value is zero or negative.
    if (start <= 0 || end <= 0 || end <= start) {
      sendError("invalid playback time range")
      return
    }

    try {
      if (player != null && (playerSerial != serial || playerCameraNo != cameraNo)) {
        stop()
      }

      if (player == null) {
        var sdkInstance: Any? = Class.forName("com.videogo.openapi.EZOpenSDK").getMethod("getInstance").invoke(null)
        if (sdkInstance == null) {
          sdkInstance = Class.forName("com.videogo.openapi.EZGlobalSDK").getMethod("getInstance").invoke(null)
        }

        if (sdkInstance == null) {
          sendError("EZVIZ SDK not initialized")
          return
        }

        val createPlayerMethod = sdkInstance.javaClass.getMethod("createPlayer", String::class.java, Int::class.javaPrimitiveType)
        player = createPlayerMethod.invoke(sdkInstance, serial, cameraNo)
        playerSerial = serial
        playerCameraNo = cameraNo
        // register handler to receive playback/state messages
        setupPlayerHandler()
      }

      val st: SurfaceTexture? = surface.getSurfaceTexture()
      if (st != null) {
        player!!.javaClass.getMethod("setSurfaceEx", SurfaceTexture::class.java).invoke(player, st)
        val code = validateCode
        if (code != null) {
          try {
            player!!.javaClass.getMethod("setPlayVerifyCode", String::class.java).invoke(player, code)
          } catch (_: Throwable) {}
        }

        if (isPlaying) {
          try {
            player!!.javaClass.getMethod("stopRealPlay").invoke(player)
          } catch (_: Throwable) {}
          isPlaying = false
        }
        if (isPlayback) {
          try {
            player!!.javaClass.getMethod("stopPlayback").invoke(player)
          } catch (_: Throwable) {}
          isPlayback = false
        }

        // Each Calendar is built from the epoch millisecond values in the device's default time
        // zone.
        val startCal = Calendar.getInstance()
        startCal.setTimeInMillis(start)
        val endCal = Calendar.getInstance()
        endCal.setTimeInMillis(end)
        val startPlaybackMethod = player!!.javaClass.getMethod("startPlayback", Calendar::class.java, Calendar::class.java)
  waitingForFirstFrame = true
  sdkPlaybackReady = false
        val startRes = startPlaybackMethod.invoke(player, startCal, endCal)
        val okStart = startRes as? Boolean ?: true
        if (okStart == false) {
          sendError("startPlayback failed")
          return
        }

  setMutedInternal(muted)
  isPlayback = true
  // remember actual playback start to normalize incoming OSD times
  lastPlaybackStartMs = start
  // do not emit success here; wait for SDK message indicating OSD/first frame
      }
    } catch (e: Throwable) {
      sendError(e.message ?: "startPlayback failed")
      Log.w(TAG, "startPlayback error", e)
    }
  }

  /**
   * This does not release the player; stop() calls releasePlayer after it on the playback path.
   */
  fun stopPlayback() {
    autoPlay = false
    pendingRequestId = 0
    waitingForFirstFrame = false
    sdkPlaybackReady = false
    val p = player
    if (p != null) {
      try {
        p.javaClass.getMethod("stopPlayback").invoke(p)
      } catch (_: Throwable) {}
    }
    try {
      isPlayback = false
      sendMessage("stopPlayback")
    } catch (_: Throwable) {}
  }

  /**
   * Pause and resume fail silently when there is no player or the SDK lacks the method.
   */
  fun pausePlayback() {
    try {
      player?.let { p ->
        p.javaClass.getMethod("pausePlayback").invoke(p)
      }
    } catch (_: Throwable) {}
  }

  fun resumePlayback() {
    try {
      player?.let { p ->
        p.javaClass.getMethod("resumePlayback").invoke(p)
      }
    } catch (_: Throwable) {}
  }

  fun seekPlayback(offsetTimeMs: Long) {
    // The value becomes an absolute Calendar time, so it must be epoch milliseconds rather than an
    // offset from the range start; zero or negative values are ignored.
    if (offsetTimeMs <= 0) return
    try {
      player?.let { p ->
        val cal = Calendar.getInstance()
        cal.setTimeInMillis(offsetTimeMs)
        p.javaClass.getMethod("seekPlayback", Calendar::class.java).invoke(p, cal)
      }
    } catch (_: Throwable) {}
  }

  /**
   * Returns the first positive time from the candidate getters, converted to milliseconds and
   * shifted by adjustOsdToEpoch; with no player or no usable value it returns 0.
   */
  fun getOSDTimeMs(): Long {
    val p = player ?: return 0L
    // try multiple exact method names that may exist across SDK versions
    val candidates = listOf("getOSDTime", "getOSDTimeCalendar", "getOSDTimeMS", "getOSDTimeMs")
    for (name in candidates) {
      try {
        val m = p.javaClass.getMethod(name)
        val v = m.invoke(p)
        if (v == null) continue
        // handle common types
        val rawMs: Long = when (v) {
          is Calendar -> normalizeEpochMs(v.timeInMillis)
          is Long -> normalizeEpochMs(v)
          is Int -> normalizeEpochMs(v.toLong())
          is Double -> normalizeEpochMs(v.toLong())
          else -> {
            // try common getter for Calendar-like objects
            try {
              // Types other than those listed are probed for a getTimeInMillis method; any failure
              // yields 0, and the next candidate name is tried.
              val getTime = v.javaClass.getMethod("getTimeInMillis").invoke(v)
              when (getTime) {
                is Long -> normalizeEpochMs(getTime)
                is Int -> normalizeEpochMs(getTime.toLong())
                is Double -> normalizeEpochMs(getTime.toLong())
                else -> 0L
              }
            } catch (_: Throwable) { 0L }
          }
        }
        if (rawMs > 0) return adjustOsdToEpoch(rawMs)
      } catch (_: Throwable) {
        // try next
      }
    }
    return 0L
  }

  /**
   * Example: rawMs = 5000 with lastPlaybackStartMs = 1_600_000_000_000 gives 1_600_000_005_000,
   * which is at least EPOCH_2000_MS and so is returned. With no recorded start the raw value
   * passes through unchanged.
   */
  private fun adjustOsdToEpoch(rawMs: Long): Long {
    // If raw OSD looks like a relative value (much smaller than epoch 2000), attempt to
    // add lastPlaybackStartMs to convert into an epoch-based timestamp. Only apply when
    // the result becomes plausible (>= 2000 epoch).
    if (rawMs < EPOCH_2000_MS && lastPlaybackStartMs > 0) {
      val candidate = lastPlaybackStartMs + rawMs
      if (candidate >= EPOCH_2000_MS) {
        Log.d(TAG, "adjustOsdToEpoch: offset detected raw=$rawMs start=$lastPlaybackStartMs result=$candidate")
        return candidate
      }
    }
    return rawMs
  }

  /**
   * Positive values up to 9,999,999,999 are treated as seconds, so 1_700_000_000 becomes
   * 1_700_000_000_000; larger values are kept as milliseconds. A small relative value such as 5
   * also becomes 5000 before adjustOsdToEpoch sees it.
   */
  private fun normalizeEpochMs(raw: Long): Long {
    if (raw <= 0) return 0L
    return when (raw) {
      in 1..9_999_999_999L -> raw * 1000L
      else -> raw
    }
  }

  /**
   * These change only the SDK's sound state, not the muted field, so the next start or ready
   * message reapplies muted.
   */
  fun openSound() {
    setMutedInternal(false)
  }

  fun closeSound() {
    setMutedInternal(true)
  }

  /**
   * The "startTalk" message is sent only if the reflective call did not throw; with no player
   * nothing is sent.
   */
  fun startTalk() {
    try {
      player?.let { p ->
        p.javaClass.getMethod("startVoiceTalk").invoke(p)
        sendMessage("startTalk")
      }
    } catch (e: Throwable) {
      sendError(e.message ?: "startTalk failed")
    }
  }

  fun stopTalk() {
    try {
      player?.let { p ->
        p.javaClass.getMethod("stopVoiceTalk").invoke(p)
        sendMessage("stopTalk")
      }
    } catch (e: Throwable) {
      sendError(e.message ?: "stopTalk failed")
    }
  }

  /**
   * Failures are swallowed, so muting never interrupts the caller.
   */
  private fun setMutedInternal(mute: Boolean) {
    try {
  val method = if (mute) "closeSound" else "openSound"
  player?.let { p -> p.javaClass.getMethod(method).invoke(p) }
    } catch (_: Throwable) {}
  }

  /**
   * releasePlayer is looked up with the player's exact runtime class as the parameter type. The
   * fields are cleared whether or not the SDK call succeeds.
   */
  private fun releasePlayer() {
    try {
      // obtain SDK instance again
      var sdkInstance: Any? = Class.forName("com.videogo.openapi.EZOpenSDK").getMethod("getInstance").invoke(null)
      if (sdkInstance == null) {
        sdkInstance = Class.forName("com.videogo.openapi.EZGlobalSDK").getMethod("getInstance").invoke(null)
      }
      if (sdkInstance != null && player != null) {
        try {
          val releaseMethod = sdkInstance.javaClass.getMethod("releasePlayer", player!!.javaClass)
          releaseMethod.invoke(sdkInstance, player)
        } catch (_: Throwable) {
          // ignore and still clear player reference
        }
      }
      player = null
      playerSerial = null
      playerCameraNo = -1
      // Clearing the handler lets setupPlayerHandler hook a new one onto the next player.
      playerHandler = null
    } catch (e: Throwable) {
      player = null
      playerSerial = null
      playerCameraNo = -1
      playerHandler = null
    }
  }

  /**
   * Both stop calls are tried whichever mode was active, and each failure is ignored, so the
   * release always runs.
   */
  private fun retirePlayer() {
    waitingForFirstFrame = false
    sdkPlaybackReady = false
    player?.let { p ->
      listOf("stopRealPlay", "stopPlayback").forEach { method ->
        try { p.javaClass.getMethod(method).invoke(p) } catch (_: Throwable) {}
      }
    }
    releasePlayer()
    isPlaying = false
    isPlayback = false
  }

  private fun setupPlayerHandler() {
    // Guards against hooking a second handler onto the same player.
    if (playerHandler != null) return
    val p = player ?: return
    try {
      // The callback captures the request id and the player instance current at hook time, so
      // start must set activeRequestId before creating the player.
      val rid = activeRequestId
      val owner = p
      playerHandler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        // ignore messages from a retired player or an older request
        if (player !== owner || activeRequestId != rid) {
          return@Callback false
        }
        // These what codes mark the SDK as ready and reapply mute; the codes in the next branch
        // clear the ready flag and the first-frame wait. Every message is then forwarded to JS.
        if (msg.what == 102 || msg.what == 205) {
          sdkPlaybackReady = true
          setMutedInternal(muted)
        } else if (msg.what == 103 || msg.what == 206 || msg.what == 201 || msg.what == 133) {
          sdkPlaybackReady = false
          waitingForFirstFrame = false
        }
        val messageStr = msg.obj?.toString()
        val verifyCodeError = isLikelyVerifyCodeError(msg)
        sendEventCode(msg.what, msg.arg1, msg.arg2, messageStr, verifyCodeError)
        // Returning false lets the Handler's own handleMessage run, which does nothing in this
        // anonymous Handler.
        false
      })
      // hook the handler via setHandler on the native player
      p.javaClass.getMethod("setHandler", Handler::class.java).invoke(p, playerHandler)
    } catch (e: Throwable) {
      Log.w(TAG, "setupPlayerHandler error", e)
    }
  }

  private fun emit(eventName: String, data: WritableMap) {
    // Nothing is sent when the context is not a ReactContext or when no dispatcher exists for this
    // view id.
    val ctx = context as? ReactContext ?: return
    // 确保 requestId 始终与当前播放请求一致
    data.putDouble("requestId", activeRequestId.toDouble())
    UIManagerHelper.getEventDispatcherForReactTag(ctx, id)?.dispatchEvent(
      PlayerEvent(UIManagerHelper.getSurfaceId(this), id, eventName, data)
    )
  }

  private fun isLikelyVerifyCodeError(msg: Message): Boolean {
    // A match of the number in what, arg1 or arg2 is enough; otherwise the lower-cased message
    // text is checked for verify-code wording.
    if (msg.what == 400036 || msg.arg1 == 400036 || msg.arg2 == 400036) return true
    val text = (msg.obj?.toString() ?: "").lowercase()
    if (text.isEmpty()) return false
    return text.contains("验证码") ||
      text.contains("verifycode") ||
      text.contains("verify code") ||
      (text.contains("verify") && text.contains("code") && text.contains("error"))
  }

  private fun sendEventCode(code: Int, arg1: Int, arg2: Int, message: String?, verifyCodeError: Boolean) {
    try {
      val map = Arguments.createMap()
      map.putInt("code", code)
      map.putInt("arg1", arg1)
      map.putInt("arg2", arg2)
      map.putBoolean("verifyCodeError", verifyCodeError)
      // Blank SDK text is left out, so JS sees no "message" key rather than an empty one.
      if (!message.isNullOrBlank()) {
        map.putString("message", message)
      }
      emit("onPlayerMessage", map)
    } catch (e: Throwable) {
      // ignore
    }
  }

  private fun sendMessage(msg: String) {
    try {
      val map = Arguments.createMap()
      map.putString("message", msg)
      emit("onPlayerMessage", map)
    } catch (e: Throwable) {}
  }

  private fun sendError(err: String) {
    // Clearing these flags ensures a failed start never emits a late "firstFrame".
    waitingForFirstFrame = false
    sdkPlaybackReady = false
    try {
      val map = Arguments.createMap()
      map.putString("error", err)
      emit("onPlayerError", map)
    } catch (e: Throwable) {}
  }

  private class PlayerEvent(
    surfaceId: Int,
    viewTag: Int,
    private val name: String,
    private val data: WritableMap
  ) : Event<PlayerEvent>(surfaceId, viewTag) {
    override fun getEventName(): String = name
    override fun getEventData(): WritableMap = data
    /**
     * Coalescing is off, so every message reaches JS in order instead of being merged.
     */
    override fun canCoalesce(): Boolean = false
  }

  override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
    surfaceReady = true
    // Registration is repeated here because the React id may be assigned after attach.
    if (id != View.NO_ID) {
      viewRegistry[id] = WeakReference(this)
      Log.d(TAG, "onSurfaceTextureAvailable: register view id=$id")
    }
    maybeAutoStart()
  }
  override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {}
  /**
   * Returning true lets the TextureView release the SurfaceTexture; stop also clears autoPlay, so
   * a new surface does not auto-start by itself.
   */
  override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
    surfaceReady = false
    stop()
    return true
  }
  override fun onSurfaceTextureUpdated(st: SurfaceTexture) {
    // This runs on every frame update, but the flag is cleared on the first one after a ready
    // code, so the message is sent once per start.
    if (waitingForFirstFrame && sdkPlaybackReady && (isPlaying || isPlayback)) {
      waitingForFirstFrame = false
      sendMessage("firstFrame")
    }
  }
}
