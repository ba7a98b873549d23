// Stand-in for Huawei Mobile Services' fused location (HMS is not served): the last location is the
// device's newest last-known fix from the system LocationManager, handed over in a completed task.
package com.huawei.hms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager

object LocationServices {
  @JvmStatic
  fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(private val context: Context) {
  /** Succeeds with the newest last-known fix (null when there is none), fails on an error. */
  val lastLocation: Task<Location?>
    get() = try {
      val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      Task(manager.getProviders(true).mapNotNull(manager::getLastKnownLocation).maxByOrNull(Location::getTime), null)
    } catch (e: Exception) {
      Task(null, e)
    }
}

fun interface OnSuccessListener<T> {
  fun onSuccess(result: T)
}

fun interface OnFailureListener {
  fun onFailure(e: Exception)
}

/** A task that is complete on creation: each listener added is called at once with its outcome. */
class Task<T>(private val result: T, private val error: Exception?) {
  fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
    if (error == null) listener.onSuccess(result)
    return this
  }

  fun addOnFailureListener(listener: OnFailureListener): Task<T> {
    error?.let(listener::onFailure)
    return this
  }
}
