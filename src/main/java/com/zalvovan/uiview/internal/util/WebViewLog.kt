/*
 * Packs kit name, version and game code into a map and forwards it as a platform log through the
 * shared LogImpl instance.
 */
package com.zalvovan.uiview.internal.util

import com.zalvovan.core.LogImpl

internal class WebViewLog {
  companion object {
    private const val SDK_VERSION: Int = 6

    fun sendNewVersion(
      kitName: String,
      version: String,
      gameCode: String
    ) {
      val opt: HashMap<String, Any> = hashMapOf(
        "kitName" to kitName,
        "version" to version,
        "gameCode" to gameCode
      )

      LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, opt)
    }
  }
}
