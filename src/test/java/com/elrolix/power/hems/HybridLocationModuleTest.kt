/*
 * Robolectric checks of HybridLocationModule.getCurrentPosition. It rejects without a location
 * permission and resolves through HMS on a Huawei device with HMS Core installed. Otherwise, with
 * Play services absent here, it takes the newest last-known fix of an enabled system provider, and
 * it rejects as unavailable when there is no fix at all. Each test sets permissions, installed
 * packages and provider fixes through Robolectric shadows and sets Build.MANUFACTURER by
 * reflection; the manufacturer is saved per test instance and restored after each test.
 */
package com.elrolix.power.hems

import android.Manifest
import android.content.Context
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.os.Build
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HybridLocationModuleTest {
  private val app get() = RuntimeEnvironment.getApplication()
  /**
   * Read when JUnit creates the test instance, which it does for every test, so this holds the
   * value from before any change.
   */
  private val manufacturer = Build.MANUFACTURER
  private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

  @After
  fun restoreManufacturer() {
    // MANUFACTURER is a static field, so without this a later test in the same sandbox could still
    // see HUAWEI or HONOR.
    ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", manufacturer)
  }

  private fun currentPosition(): RecordingPromise {
    val promise = RecordingPromise()
    HybridLocationModule(TestReactContext(app)).getCurrentPosition(promise)
    return promise
  }

  /**
   * Enables the provider and gives it a last-known fix at the given latitude, a fixed longitude of
   * 121.5, and a time that decides which fix is newest.
   */
  private fun fix(provider: String, latitude: Double, time: Long) {
    shadowOf(locationManager).setProviderEnabled(provider, true)
    shadowOf(locationManager).setLastKnownLocation(
      provider,
      Location(provider).apply { this.latitude = latitude; longitude = 121.5; this.time = time }
    )
  }

  private fun resolved(promise: RecordingPromise) = (promise.resolved as ReadableMap).toHashMap()

  @Test
  fun refusedPermissionRejects() {
    // A fix exists but no permission was granted, so the rejection comes from the permission check
    // and not from a missing fix.
    fix(LocationManager.GPS_PROVIDER, 31.2, 1000)
    assertEquals("LOCATION_PERMISSION_DENIED", currentPosition().rejectCode)
  }

  @Test
  fun huaweiDeviceWithHmsCoreResolvesThroughHms() {
    // Only coarse location is granted, which is enough for the HMS path.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
    ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "HUAWEI")
    // Installing com.huawei.hwid is what makes HuaweiApiAvailability report HMS Core as available.
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.huawei.hwid" })
    fix(LocationManager.NETWORK_PROVIDER, 22.5, 1000)

    // Source "hms" shows that the HMS client answered; the network fix is the only fix it can
    // find.
    assertEquals(mapOf("latitude" to 22.5, "longitude" to 121.5, "source" to "hms"), resolved(currentPosition()))
  }

  @Test
  fun withoutHmsOrPlayServicesTheNewestEnabledSystemFixWins() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // HMS Core is missing on this Huawei device, so it falls through to Play services, absent here.
    ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "HONOR")
    fix(LocationManager.GPS_PROVIDER, 31.2, 1000)
    fix(LocationManager.NETWORK_PROVIDER, 30.1, 3000)
    // The passive fix is the newest at 5000, but its provider is disabled below. Between GPS at
    // 1000 and network at 3000, the network fix wins with latitude 30.1.
    fix(LocationManager.PASSIVE_PROVIDER, 29.9, 5000)
    shadowOf(locationManager).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false)

    assertEquals(mapOf("latitude" to 30.1, "longitude" to 121.5, "source" to "system"), resolved(currentPosition()))
  }

  @Test
  fun noFixAnywhereRejectsUnavailable() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "HUAWEI")
    // HMS Core is present but no provider holds a fix, so no source has a position to give.
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.huawei.hwid" })

    assertEquals("LOCATION_UNAVAILABLE", currentPosition().rejectCode)
  }
}
