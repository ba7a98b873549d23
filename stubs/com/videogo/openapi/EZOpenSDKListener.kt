// Stand-in for the EZVIZ SDK's listener types (the SDK is not served): the callback of a record
// download and its error.
package com.videogo.openapi

class EZOpenSDKListener {
  interface EZStreamDownloadCallback {
    fun onSuccess(path: String?)

    fun onError(error: EZStreamDownloadError?)
  }

  enum class EZStreamDownloadError {
    FILE_WRITE_FAILED,
  }
}
