/*
 * Robolectric checks of app start. They cover which packages, native modules and view managers
 * MainApplication's host registers, which component MainActivity's delegate loads, and how the
 * default back action depends on the API level.
 */
package com.elrolix.power.hems

import android.os.Build
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/**
 * The start, as far as a JVM goes: React Native's JS engine and JNI cannot load here, so this does
 * React Native's part. It takes MainApplication's packages from its React Native host, creates the
 * native modules and view managers of the app's own packages, and builds MainActivity with its
 * delegate.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startRegistersTheAppsModulesAndLoadsMain() {
    val host = MainApplication().reactNativeHost
    @Suppress("UNCHECKED_CAST")
    val packages = ReflectionHelpers.callInstanceMethod<List<ReactPackage>>(ReactNativeHost::class.java, host, "getPackages")
    val context = TestReactContext(RuntimeEnvironment.getApplication())
    // Only the app's own packages are instantiated; the core package is only checked for presence.
    val own = packages.filter { it !is MainReactPackage }
    val modules = own.flatMap { it.createNativeModules(context) }.map { it.name }
    val viewManagers = own.flatMap { it.createViewManagers(context) }.map { it.name }
    val component = Robolectric.buildActivity(MainActivity::class.java).get().reactActivityDelegate.mainComponentName
    println("native modules: $modules\nview managers: $viewManagers\ncomponent: $component")

    assertTrue(packages.any { it is MainReactPackage })
    // Module names follow the package order from getPackages, then each package's own list.
    assertEquals(listOf("EZOpenSDK", "RNEZPlayerView", "HybridLocationModule"), modules)
    assertEquals(listOf("RNEZPlayerView"), viewManagers)
    assertEquals("main", component)
  }

  @Test
  fun backButtonMovesTheTaskBackUpToApi30AndFinishesLater() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).get()
    // SDK_INT is lowered to API 30 (R) for the first press only. It is restored in finally so that
    // an exception cannot leave the lowered level behind.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      activity.invokeDefaultOnBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
    }
    // At API 30 the default back action moves the task back and leaves the activity running. At
    // the restored level the same call finishes the activity.
    assertFalse(activity.isFinishing)

    activity.invokeDefaultOnBackPressed()
    assertTrue(activity.isFinishing)
  }
}
