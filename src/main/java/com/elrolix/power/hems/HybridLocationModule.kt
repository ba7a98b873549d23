/*
 * Reads the device's last known position for JavaScript through a fallback chain. After a
 * permission check, Huawei or Honor devices try HMS first, then any device tries GMS, then the
 * platform LocationManager. Each provider step takes success and failure callbacks, and an
 * unavailable service, a failed task or a null location moves on to the next step. Only cached
 * fixes are read and no new fix is requested. The promise is resolved with latitude, longitude and
 * the answering source, or rejected with a code when permission is missing or no step yields a
 * location.
 */
package com.elrolix.power.hems

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.core.app.ActivityCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationServices
import com.huawei.hms.api.HuaweiApiAvailability
import com.huawei.hms.location.LocationServices as HmsLocationServices

class HybridLocationModule(
  private val context: ReactApplicationContext
) : ReactContextBaseJavaModule(context) {
  override fun getName(): String = "HybridLocationModule"

  @ReactMethod
  fun getCurrentPosition(promise: Promise) {
    // Fine or coarse permission is enough; with neither granted the promise is rejected before any
    // provider is queried.
    if (!hasLocationPermission()) {
      promise.reject("LOCATION_PERMISSION_DENIED", "Location permission is not granted.")
      return
    }

    // On Huawei or Honor hardware HMS goes first, and its failure continues with the same
    // GMS-then-system chain that other devices use.
    if (isHuaweiDevice()) {
      tryHms(
        onSuccess = { location -> resolveLocation(promise, location, "hms") },
        onFailure = { tryGmsThenSystem(promise) }
      )
      return
    }

    tryGmsThenSystem(promise)
  }

  private fun tryGmsThenSystem(promise: Promise) {
    tryGms(
      onSuccess = { location -> resolveLocation(promise, location, "gms") },
      onFailure = { trySystemLocation(promise) }
    )
  }

  private fun tryGms(
    onSuccess: (Location) -> Unit,
    onFailure: () -> Unit
  ) {
    if (!isGmsAvailable()) {
      onFailure()
      return
    }

    // The cached fix may be null when none is stored; null is treated like a failure so the chain
    // moves on.
    LocationServices.getFusedLocationProviderClient(context).lastLocation
      .addOnSuccessListener { location ->
        if (location != null) {
          onSuccess(location)
        } else {
          onFailure()
        }
      }
      .addOnFailureListener { onFailure() }
  }

  private fun tryHms(
    onSuccess: (Location) -> Unit,
    onFailure: () -> Unit
  ) {
    if (!isHmsAvailable()) {
      onFailure()
      return
    }

    HmsLocationServices.getFusedLocationProviderClient(context).lastLocation
      .addOnSuccessListener { location ->
        if (location != null) {
          onSuccess(location)
        } else {
          onFailure()
        }
      }
      .addOnFailureListener { onFailure() }
  }

  private fun trySystemLocation(promise: Promise) {
    // The as? cast yields null instead of throwing when the service is not a LocationManager,
    // which leads to a rejection.
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    if (manager == null) {
      promise.reject("LOCATION_UNAVAILABLE", "Location service is unavailable.")
      return
    }

    // Among enabled providers that have a cached fix, the newest by timestamp wins and accuracy is
    // ignored; e.g. a GPS fix with time 1000 beats a network fix with time 900.
    val latest = listOf(
      LocationManager.GPS_PROVIDER,
      LocationManager.NETWORK_PROVIDER,
      LocationManager.PASSIVE_PROVIDER
    )
      .filter { manager.isProviderEnabled(it) }
      .mapNotNull { provider -> manager.getLastKnownLocation(provider) }
      .maxByOrNull(Location::getTime)

    if (latest == null) {
      promise.reject(
        "LOCATION_UNAVAILABLE",
        "No location could be obtained from HMS/GMS/system providers."
      )
      return
    }

    resolveLocation(promise, latest, "system")
  }

  /**
   * The map carries only the coordinates and the step that answered: "hms", "gms" or "system".
   */
  private fun resolveLocation(promise: Promise, location: Location, source: String) {
    promise.resolve(
      Arguments.createMap().apply {
        putDouble("latitude", location.latitude)
        putDouble("longitude", location.longitude)
        putString("source", source)
      }
    )
  }

  private fun hasLocationPermission(): Boolean {
    val fineLocation = ActivityCompat.checkSelfPermission(
      context,
      Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
    val coarseLocation = ActivityCompat.checkSelfPermission(
      context,
      Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    return fineLocation || coarseLocation
  }

  private fun isHuaweiDevice(): Boolean {
    // Lowercasing makes the match case-insensitive, so both "HUAWEI" and "Honor" count as Huawei
    // devices.
    val manufacturer = Build.MANUFACTURER?.lowercase() ?: return false
    return manufacturer.contains("huawei") || manufacturer.contains("honor")
  }

  private fun isGmsAvailable(): Boolean {
    return GoogleApiAvailability.getInstance()
      .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
  }

  private fun isHmsAvailable(): Boolean {
    // 0 means HMS Core is available
    return HuaweiApiAvailability.getInstance()
      .isHuaweiMobileServicesAvailable(context) == 0
  }
}
