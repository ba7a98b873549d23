/*
 * Exposes RNEZPlayerView to React Native. Props from JavaScript are copied onto the view's fields,
 * and after each batch of prop updates, onPropsUpdated lets the view act on the new values
 * together. Commands arrive either as integer ids from getCommandsMap or as string names, and both
 * paths dispatch to the same view methods with the same argument fallbacks. Player messages,
 * errors and video size are declared as direct events so JavaScript can subscribe to them by name.
 */
package com.elrolix.power.hems

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class RNEZPlayerViewManager(
  private val reactContext: ReactApplicationContext
) : SimpleViewManager<RNEZPlayerView>() {
  override fun getName(): String = "RNEZPlayerView"

  override fun createViewInstance(reactContext: ThemedReactContext): RNEZPlayerView {
    return RNEZPlayerView(reactContext)
  }

  @ReactProp(name = "deviceSerial")
  fun setDeviceSerial(view: RNEZPlayerView, value: String?) {
    view.deviceSerial = value
  }

  @ReactProp(name = "cameraNo")
  fun setCameraNo(view: RNEZPlayerView, value: Int) {
    view.cameraNo = value
  }

  @ReactProp(name = "validateCode")
  fun setValidateCode(view: RNEZPlayerView, value: String?) {
    view.validateCode = value
  }

  /**
   * When JavaScript omits or clears autoPlay, it becomes true; muted below behaves the same way.
   */
  @ReactProp(name = "autoPlay", defaultBoolean = true)
  fun setAutoPlay(view: RNEZPlayerView, value: Boolean) {
    view.autoPlay = value
  }

  @ReactProp(name = "playRequestId")
  fun setPlayRequestId(view: RNEZPlayerView, value: Double) {
    // Numbers cross the bridge as Double, and toLong truncates toward zero; e.g. 3.9 becomes 3.
    view.playRequestId = value.toLong()
  }

  /**
   * Runs after all props of one update have been applied, so onPropsUpdated sees a consistent set
   * even when several props change at once.
   */
  override fun onAfterUpdateTransaction(view: RNEZPlayerView) {
    super.onAfterUpdateTransaction(view)
    view.onPropsUpdated()
  }

  @ReactProp(name = "muted", defaultBoolean = true)
  fun setMuted(view: RNEZPlayerView, value: Boolean) {
    view.muted = value
  }

  @ReactProp(name = "mode")
  fun setMode(view: RNEZPlayerView, value: String?) {
    view.mode = value
  }

  @ReactProp(name = "playbackSource")
  fun setPlaybackSource(view: RNEZPlayerView, value: String?) {
    view.playbackSource = value
  }

  @ReactProp(name = "playbackStartTime")
  fun setPlaybackStartTime(view: RNEZPlayerView, value: Double) {
    // Start and end times are truncated to Long in the same way as playRequestId, with no unit
    // conversion.
    view.playbackStartTime = value.toLong()
  }

  @ReactProp(name = "playbackEndTime")
  fun setPlaybackEndTime(view: RNEZPlayerView, value: Double) {
    view.playbackEndTime = value.toLong()
  }

  /**
   * Each id here must match a branch of the integer receiveCommand; a name missing from this map
   * can still arrive through the string overload.
   */
  override fun getCommandsMap(): MutableMap<String, Int> {
    // MapBuilder.of takes at most seven pairs; the rest are added afterwards
    val map = MapBuilder.of(
      "start", COMMAND_START,
      "stop", COMMAND_STOP,
      "startPlayback", COMMAND_START_PLAYBACK,
      "stopPlayback", COMMAND_STOP_PLAYBACK,
      "pausePlayback", COMMAND_PAUSE_PLAYBACK,
      "resumePlayback", COMMAND_RESUME_PLAYBACK,
      "seekPlayback", COMMAND_SEEK_PLAYBACK
    )
    map["openSound"] = COMMAND_OPEN_SOUND
    map["closeSound"] = COMMAND_CLOSE_SOUND
    map["startTalk"] = COMMAND_START_TALK
    map["stopTalk"] = COMMAND_STOP_TALK
    return map
  }

  /**
   * Ids that match no branch are ignored without an error.
   */
  override fun receiveCommand(root: RNEZPlayerView, commandId: Int, args: ReadableArray?) {
    when (commandId) {
      // start and startPlayback take an optional request id in args[0] and otherwise use the
      // view's current playRequestId; e.g. args [42.0] starts with id 42, while null or empty args
      // reuse playRequestId.
      COMMAND_START -> root.start(args?.takeIf { it.size() > 0 }?.getDouble(0)?.toLong() ?: root.playRequestId)
      COMMAND_STOP -> root.stop()
      COMMAND_START_PLAYBACK -> root.startPlayback(args?.takeIf { it.size() > 0 }?.getDouble(0)?.toLong() ?: root.playRequestId)
      COMMAND_STOP_PLAYBACK -> root.stopPlayback()
      COMMAND_PAUSE_PLAYBACK -> root.pausePlayback()
      COMMAND_RESUME_PLAYBACK -> root.resumePlayback()
      // With no argument, seekPlayback seeks to 0.
      COMMAND_SEEK_PLAYBACK -> root.seekPlayback(args?.takeIf { it.size() > 0 }?.getDouble(0)?.toLong() ?: 0L)
      COMMAND_OPEN_SOUND -> root.openSound()
      COMMAND_CLOSE_SOUND -> root.closeSound()
      COMMAND_START_TALK -> root.startTalk()
      COMMAND_STOP_TALK -> root.stopTalk()
    }
  }

  override fun receiveCommand(root: RNEZPlayerView, commandId: String, args: ReadableArray?) {
    // A numeric string such as "3" is parsed and handed to the integer overload, and the return
    // keeps it from also reaching the name match below.
    commandId.toIntOrNull()?.let {
      receiveCommand(root, it, args)
      return
    }
    // These names mirror the getCommandsMap keys and call the same view methods with the same
    // fallbacks; unknown names do nothing.
    when (commandId) {
      "start" -> root.start(args?.takeIf { it.size() > 0 }?.getDouble(0)?.toLong() ?: root.playRequestId)
      "stop" -> root.stop()
      "startPlayback" -> root.startPlayback(args?.takeIf { it.size() > 0 }?.getDouble(0)?.toLong() ?: root.playRequestId)
      "stopPlayback" -> root.stopPlayback()
      "pausePlayback" -> root.pausePlayback()
      "resumePlayback" -> root.resumePlayback()
      "seekPlayback" -> root.seekPlayback(args?.takeIf { it.size() > 0 }?.getDouble(0)?.toLong() ?: 0L)
      "openSound" -> root.openSound()
      "closeSound" -> root.closeSound()
      "startTalk" -> root.startTalk()
      "stopTalk" -> root.stopTalk()
    }
  }

  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any>? {
    // Each event name maps to the JavaScript prop of the same name that receives it, so an emitted
    // onPlayerError reaches the onPlayerError handler.
    return MapBuilder.of(
      "onPlayerMessage", MapBuilder.of("registrationName", "onPlayerMessage"),
      "onPlayerError", MapBuilder.of("registrationName", "onPlayerError"),
      "onPlayerVideoSize", MapBuilder.of("registrationName", "onPlayerVideoSize")
    )
  }

  /**
   * Ids 1 to 11 are unique and are shared by getCommandsMap and the integer receiveCommand.
   */
  companion object {
    private const val COMMAND_START = 1
    private const val COMMAND_STOP = 2
    private const val COMMAND_START_PLAYBACK = 3
    private const val COMMAND_STOP_PLAYBACK = 4
    private const val COMMAND_PAUSE_PLAYBACK = 5
    private const val COMMAND_RESUME_PLAYBACK = 6
    private const val COMMAND_SEEK_PLAYBACK = 7
    private const val COMMAND_OPEN_SOUND = 8
    private const val COMMAND_CLOSE_SOUND = 9
    private const val COMMAND_START_TALK = 10
    private const val COMMAND_STOP_TALK = 11
  }
}
