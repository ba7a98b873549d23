/*
 * Robolectric tests drive the EZVIZ native module and player view the way React Native would.
 * Before each test, EZVIZHost builds a TestReactContext, the view manager and the SDK module. Its
 * helpers create views from prop lists, hand them a surface, advance the main looper, and read
 * back the dispatched events, the player's logged actions and the OSD time. EZVIZWithoutSdkTest
 * never calls initSDK. EZVIZTest calls it before every test, so its views get players from an
 * initialised SDK.
 */
package com.elrolix.power.hems

import android.app.Activity
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import android.view.ViewGroup
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.videogo.openapi.EZOpenSDKListener
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

/** React Native's part around the EZVIZ module and player view; the SDK is not set up here. */
abstract class EZVIZHost {
  @get:Rule val folder = TemporaryFolder()
  protected lateinit var ctx: TestReactContext
  protected lateinit var manager: RNEZPlayerViewManager
  protected lateinit var sdkModule: EZOpenSDKModule

  @Before
  fun setUpHost() {
    // Gives React Native's feature flags their test values before the manager and views are
    // created.
    ReactNativeFeatureFlagsForTests.setUp()
    ctx = TestReactContext(RuntimeEnvironment.getApplication())
    manager = RNEZPlayerViewManager(ctx)
    sdkModule = EZOpenSDKModule(ctx)
  }

  /**
   * Requests one minute of recording from START and then polls for up to 5 s. Each turn idles the
   * main looper so that anything the callback posted can run. A promise still pending at the
   * deadline is returned as it is.
   */
  protected fun download(path: String): RecordingPromise {
    val promise = RecordingPromise()
    sdkModule.downloadRecord("D1", 1, START.toDouble(), START + 60_000.0, path, null, promise)
    val deadline = System.currentTimeMillis() + 5_000
    while (!promise.isResolved && !promise.isRejected && System.currentTimeMillis() < deadline) {
      Thread.sleep(10)
      idle()
    }
    return promise
  }

  /** What a command does to a view playing back from START: its events, the player's actions and the time a second later. */
  protected fun effectOf(command: (RNEZPlayerView) -> Unit): List<Any?> {
    val view = newView(PLAYBACK)
    ctx.dispatcher.events.clear()
    ShadowLog.clear()
    command(view)
    // One second on the looper delivers posted events and moves playback on. A command that leaves
    // playback running therefore shows START+1000 as the OSD time.
    idle(1)
    // The events, player actions and OSD time are joined into one list, so two commands compare in
    // a single assertEquals.
    return messages() + playerLog() + osd(view)
  }

  /**
   * Builds the view under TAG from alternating key/value props and gives its TextureView a real
   * texture. It reports that texture as available and clears the log. Events from starting are
   * kept so tests can see them.
   */
  protected fun newView(props: List<Any?>): RNEZPlayerView {
    ctx.dispatcher.events.clear()
    val view = manager.createView(TAG, ThemedReactContext(ctx, ctx, "main", 11), null, null, JSResponderHandler())
    // The spread passes the list as the varargs JavaOnlyMap.of expects, with keys and values
    // alternating.
    manager.updateProperties(view, props(*props.toTypedArray()))
    (view.getChildAt(0) as TextureView).setSurfaceTexture(SurfaceTexture(0))
    surface(view)
    ShadowLog.clear()
    return view
  }

  /** The framework never delivers a surface on the JVM. */
  protected fun surface(view: RNEZPlayerView) {
    // The listener is called directly with a 100 by 100 size, and idle then runs whatever the view
    // posted in response.
    view.onSurfaceTextureAvailable((view.getChildAt(0) as TextureView).surfaceTexture!!, 100, 100)
    idle()
  }

  /**
   * Reports one rendered frame to the view, which is how the tests get firstFrame dispatched.
   */
  protected fun frame(view: RNEZPlayerView) =
    view.onSurfaceTextureUpdated((view.getChildAt(0) as TextureView).surfaceTexture!!)

  protected fun osd(view: RNEZPlayerView): Any? {
    val promise = RecordingPromise()
    // Asks through the view module by view id, as JS would, and returns what the promise resolved
    // with.
    RNEZPlayerViewModule(ctx).getOSDTime(view.id, promise)
    return promise.resolved
  }

  /**
   * The main looper runs only what is due. idle() with 0 runs pending tasks without moving the
   * clock. idle(5) also advances SystemClock by 5 s, which the player's playback position follows.
   */
  protected fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

  protected fun props(vararg keysAndValues: Any?) = ReactStylesDiffMap(JavaOnlyMap.of(*keysAndValues))

  protected fun events(): List<Map<String, Any?>> = ctx.dispatcher.events.map {
    // getEventData is not public on the dispatched Event, so it is called by reflection.
    ReflectionHelpers.callInstanceMethod<ReadableMap>(it, "getEventData").toHashMap()
  }

  protected fun messages(): List<String> = events().map {
    // Each event becomes one string: "error X" when it has an error, otherwise its message,
    // otherwise "code N". For example, a code of 102.0 becomes "code 102".
    it["error"]?.let { error -> "error $error" } ?: it["message"] as String? ?: "code ${(it["code"] as Double).toInt()}"
  }

  /**
   * Log lines read "D1/2: action", and only the part after ": " is kept.
   */
  protected fun playerLog(): List<String> = ShadowLog.getLogsForTag("EZPlayer").map { it.msg.substringAfter(": ") }

  protected companion object {
    /**
     * The React tag every new view gets, which osd passes as the view id.
     */
    const val TAG = 4
    /**
     * Epoch milliseconds, far above the 9,999,999,999 limit under which a time counts as seconds,
     * so the OSD time is used as it is.
     */
    const val START = 1_700_000_000_000L
    /**
     * cameraNo and playRequestId are Doubles, as JS numbers arrive; the request id 3 comes back in
     * every event of the view.
     */
    val LIVE = listOf<Any?>("deviceSerial", "D1", "cameraNo", 2.0, "playRequestId", 3.0)
    val PLAYBACK = playback(START)

    /**
     * Playback covers one hour from start.
     */
    fun playback(start: Long) = LIVE + listOf<Any?>(
      "mode", "playback", "playbackStartTime", start.toDouble(), "playbackEndTime", start + 3_600_000.0
    )
  }
}

/** Its own sandbox (one more instrumented package), so that no other test has set up the SDK in it. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.facebook.react.bridge", "com.videogo.openapi"])
class EZVIZWithoutSdkTest : EZVIZHost() {
  @Test
  fun liveViewAndDownloadNeedTheSdkSetUp() {
    newView(LIVE)
    // Without an SDK instance the view still dispatches start, but an error follows instead of
    // code 102.
    assertEquals(listOf("start", "error EZVIZ SDK not initialized"), messages())
    assertEquals("EZOPENSDK_NOT_INITIALIZED", download(File(folder.root, "record.mp4").path).rejectCode)
  }
}

/** The EZVIZ features, with the SDK set up through EZOpenSDKModule as JS does first. */
@RunWith(RobolectricTestRunner::class)
class EZVIZTest : EZVIZHost() {
  @Before
  fun setUpSdk() {
    val promise = RecordingPromise()
    sdkModule.initSDK("app-key", "access-token", promise)
    assertTrue(promise.isResolved)
  }

  @Test
  fun liveViewStartsFromPropsAndReportsTheFirstFrameOnceTheSdkIsReady() {
    // With autoPlay false nothing starts from the props; only the start command does.
    val view = newView(LIVE + listOf("validateCode", "ABCDEF", "autoPlay", false))
    manager.receiveCommand(view, "start", null)
    // This frame gives no firstFrame, because the player's 102 message is still queued on the
    // unidled looper.
    frame(view)
    assertEquals(listOf("start"), messages())
    idle()
    // After code 102 arrives, two frames still give a single firstFrame.
    frame(view)
    frame(view)
    assertEquals(listOf("start", "code 102", "firstFrame"), messages())
    assertEquals(listOf(3.0), events().map { it["requestId"] }.distinct())
    // Sound is applied twice after startRealPlay, and it is closed both times because muted was
    // not set to false.
    assertEquals(listOf("verify code set", "startRealPlay", "closeSound", "closeSound"), playerLog())
  }

  @Test
  fun blankSerialIsRefused() {
    // A serial made of a single space is refused after the start event.
    manager.receiveCommand(newView(listOf("deviceSerial", " ", "playRequestId", 3.0)), "start", null)
    assertEquals(listOf("start", "error device serial is required"), messages())
  }

  @Test
  fun stopEndsLiveViewAndNothingRestartsByItself() {
    val view = newView(LIVE)
    manager.receiveCommand(view, "stop", null)
    assertEquals("stop", messages().last())
    // An OSD time of 0.0 means the view is registered but has no player left.
    assertEquals(0.0, osd(view))
    // A new surface after stop does not restart play, so no further messages appear.
    surface(view)
    assertEquals(listOf("start", "code 102", "stop"), messages())
  }

  @Test
  fun stopEndsWhatPlaysAndReleasesThePlayerInEitherMode() {
    val playback = newView(PLAYBACK)
    manager.receiveCommand(playback, "stop", null)
    // This gives no event, because talk needs a player and stop released it.
    manager.receiveCommand(playback, "startTalk", null)
    assertEquals("stopPlayback", messages().last())
    // Live view left running when the mode prop turned to playback.
    val live = newView(LIVE)
    // Changing only the mode does not stop live view, so stop must still end it and release the
    // player.
    manager.updateProperties(live, props("mode", "playback"))
    manager.receiveCommand(live, "stop", null)
    assertEquals("stop", messages().last())
    assertEquals(0.0, osd(live))
  }

  @Test
  fun startWithoutSurfaceWaitsForOne() {
    val view = newView(LIVE)
    val texture = (view.getChildAt(0) as TextureView).surfaceTexture!!
    // Returning true lets the texture be released, leaving the view without a surface.
    assertTrue(view.onSurfaceTextureDestroyed(texture))
    // The argument 9 becomes the request id of the start the view runs once a surface arrives.
    manager.receiveCommand(view, "start", JavaOnlyArray.of(9.0))
    assertEquals(listOf("start", "code 102", "stop"), messages())
    surface(view)
    // The start event and code 102 come only when the surface is given.
    assertEquals(listOf("start", "code 102", "stop", "start", "code 102"), messages())
    assertEquals(9.0, events().last()["requestId"])
  }

  @Test
  fun detachStopsAndLeavesTheRegistry() {
    val view = newView(LIVE)
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    activity.setContentView(view)
    (view.parent as ViewGroup).removeView(view)
    assertEquals("stop", messages().last())
    // Not in the registry, and this host has no UIManagerModule to ask.
    assertEquals(0, osd(view))
  }

  @Test
  fun playbackPlaysTheRangeAndRefusesAnInvalidOne() {
    val view = newView(PLAYBACK)
    frame(view)
    assertEquals(listOf("startPlayback", "code 205", "firstFrame"), messages())
    // The OSD time of a fresh playback is its playbackStartTime.
    assertEquals(START.toDouble(), osd(view))

    // An end equal to the start leaves an empty range, which the next startPlayback refuses.
    manager.updateProperties(view, props("playbackEndTime", START.toDouble()))
    manager.receiveCommand(view, "startPlayback", JavaOnlyArray.of(8.0))
    assertEquals(listOf("startPlayback", "error invalid playback time range"), messages().takeLast(2))
  }

  @Test
  fun playbackPausesResumesAndSeeks() {
    val view = newView(PLAYBACK)
    idle(5)
    // Five seconds of running playback from START give START+5000.
    assertEquals(START + 5_000.0, osd(view))
    manager.receiveCommand(view, "pausePlayback", null)
    idle(5)
    assertEquals(START + 5_000.0, osd(view))
    manager.receiveCommand(view, "seekPlayback", JavaOnlyArray.of(START + 60_000.0))
    // A seek without arguments leaves the position unchanged, so the earlier seek to START+60000
    // holds while paused.
    manager.receiveCommand(view, "seekPlayback", null)
    assertEquals(START + 60_000.0, osd(view))
    manager.receiveCommand(view, "resumePlayback", null)
    idle(2)
    // Resuming from START+60000 and running for 2 s gives START+62000.
    assertEquals(START + 62_000.0, osd(view))
  }

  @Test
  fun osdTimeScalesSecondsAndMovesRelativeTimesOntoThePlaybackStart() {
    // A time up to 9,999,999,999 is taken as seconds.
    assertEquals(1_700_000_000_000.0, osd(newView(playback(1_700_000_000L))))
    // A time before 2000 is taken as relative to the playback start when that lands after 2000.
    assertEquals(1_200_000_000_000.0, osd(newView(playback(600_000_000_000L))))
    // A view with no player shows no time.
    assertEquals(0.0, osd(newView(listOf("autoPlay", false))))
  }

  @Test
  fun soundFollowsMutedAndTheSoundCommands() {
    val view = newView(LIVE + listOf("autoPlay", false, "muted", false))
    assertEquals(listOf<String>(), playerLog())
    manager.receiveCommand(view, "start", null)
    idle()
    assertEquals(listOf("startRealPlay", "openSound", "openSound"), playerLog())
    ShadowLog.clear()
    // Setting muted to true closes the sound at once. The two commands after it then act as named,
    // whatever muted says.
    manager.updateProperties(view, props("muted", true))
    manager.receiveCommand(view, "openSound", null)
    manager.receiveCommand(view, "closeSound", null)
    assertEquals(listOf("closeSound", "openSound", "closeSound"), playerLog())
  }

  @Test
  fun talkNeedsAPlayer() {
    val view = newView(LIVE + listOf("autoPlay", false))
    manager.receiveCommand(view, "startTalk", null)
    // With no player yet, startTalk dispatches nothing.
    assertEquals(listOf<String>(), messages())
    manager.receiveCommand(view, "start", null)
    manager.receiveCommand(view, "startTalk", null)
    manager.receiveCommand(view, "stopTalk", null)
    assertEquals(listOf("start", "startTalk", "stopTalk"), messages())
    assertEquals(listOf("startRealPlay", "closeSound", "startVoiceTalk", "stopVoiceTalk"), playerLog())
  }

  @Test
  fun everyCommandByIdDoesWhatItDoesByName() {
    // An empty list, the usual form of a command with no argument, takes the defaults.
    for (args in listOf(JavaOnlyArray.of(START + 30_000.0), JavaOnlyArray())) {
      // Each command is sent by name, by its Int id and by the id as a String, with the same args.
      // All three forms must have the same effect.
      for ((name, id) in manager.commandsMap) {
        val byName = effectOf { manager.receiveCommand(it, name, args) }
        // The command name is the assertion message, so a failure names the command.
        assertEquals(name, byName, effectOf { manager.receiveCommand(it, id, args) })
        assertEquals(name, byName, effectOf { manager.receiveCommand(it, "$id", args) })
      }
    }
  }

  @Test
  fun downloadWritesTheRecordingAndSettlesOnce() {
    val path = File(folder.root, "record.mp4").path
    val promise = download(path)
    assertEquals(path, promise.resolved)
    // An MP4 file starts with a 4-byte size and then the type "ftyp" at bytes 4 to 7, which shows
    // the task wrote its header.
    assertEquals("ftyp", File(path).readBytes().copyOfRange(4, 8).decodeToString())
    // The finished download took its task out of the module's map.
    assertTrue(sdkModule.downloadTasks.isEmpty())

    // A report after the promise settled is dropped.
    val late = RecordingPromise()
    // A new callback with its own unset flag: onError settles it, so the onSuccess that follows is
    // dropped.
    val callback = DownloadRecordCallback(AtomicBoolean(false), sdkModule, path, Handler(Looper.getMainLooper()), late)
    callback.onError(EZOpenSDKListener.EZStreamDownloadError.FILE_WRITE_FAILED)
    callback.onSuccess(path)
    idle()
    assertFalse(late.isResolved)
    assertEquals("EZOPENSDK_DOWNLOAD_ERROR", late.rejectCode)
  }

  @Test
  fun downloadToAnUnwritablePathRejects() {
    // The folder "missing" does not exist, so the write fails and the error's name becomes the
    // reject message.
    val promise = download(File(folder.root, "missing/record.mp4").path)
    assertEquals("EZOPENSDK_DOWNLOAD_ERROR", promise.rejectCode)
    assertEquals("FILE_WRITE_FAILED", promise.rejectMessage)
    assertTrue(sdkModule.downloadTasks.isEmpty())
  }

  @Test
  fun setUpRefusesABlankAppKey() {
    val promise = RecordingPromise()
    // A blank key makes initLib return false, even though the SDK was already set up before this
    // test.
    sdkModule.initSDK(" ", "access-token", promise)
    assertEquals("EZOPENSDK_INIT_ERROR", promise.rejectCode)
  }
}
