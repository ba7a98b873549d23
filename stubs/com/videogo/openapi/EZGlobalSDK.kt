// Stand-in for the EZVIZ SDK's EZGlobalSDK, its variant for EZVIZ's global cloud (the SDK is not
// served). Nothing in the app initialises it, so it never has an instance.
package com.videogo.openapi

class EZGlobalSDK private constructor() {
  companion object {
    @JvmStatic
    fun getInstance(): EZGlobalSDK? = null
  }
}
