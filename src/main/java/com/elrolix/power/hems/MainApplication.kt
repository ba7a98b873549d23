/*
 * Configures the app's React Native host. It registers the core package plus the app's EZVIZ and
 * location packages, uses "index" as the JS entry, and turns on the new architecture and Hermes
 * with developer support off. onCreate initialises SoLoader with the merged-library mapping before
 * it loads the new-architecture entry point, which needs those native libraries.
 */
package com.elrolix.power.hems

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> =
        listOf(MainReactPackage(), EZVIZPackage(), HybridLocationPackage())

      override fun getJSMainModuleName(): String = "index"

      override fun getUseDeveloperSupport(): Boolean = false

      override val isNewArchEnabled: Boolean = true
      override val isHermesEnabled: Boolean = true
    }

  override val reactHost: ReactHost
    get() = getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    SoLoader.init(this, OpenSourceMergedSoMapping)
    DefaultNewArchitectureEntryPoint.load()
  }
}
