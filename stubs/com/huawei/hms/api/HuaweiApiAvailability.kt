// Stand-in for Huawei Mobile Services' HuaweiApiAvailability (HMS is not served): HMS counts as
// available when the HMS Core package is installed on the device.
package com.huawei.hms.api

import android.content.Context
import android.content.pm.PackageManager

class HuaweiApiAvailability private constructor() {
  /** 0 when HMS Core is installed, else 1 (missing). */
  fun isHuaweiMobileServicesAvailable(context: Context): Int =
    try {
      // Only installation counts here, whereas Huawei's class also reports an outdated or disabled
      // HMS Core.
      context.packageManager.getPackageInfo(HMS_CORE_PACKAGE, 0)
      0
    } catch (_: PackageManager.NameNotFoundException) {
      1
    }

  companion object {
    private const val HMS_CORE_PACKAGE = "com.huawei.hwid"
    private val instance = HuaweiApiAvailability()

    @JvmStatic
    fun getInstance(): HuaweiApiAvailability = instance
  }
}
