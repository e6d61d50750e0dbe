/*
 * Routes URIs raised by a web view to Android actions. Plain links go to startActivity, or to
 * ActivityManager.onNewIntent when their scheme equals the game-specific SCHEME. Intent-scheme
 * links are parsed into intents that fall back to a browser_fallback_url or a market link. Copy,
 * paste, run, reward and purchase hand work to the clipboard, JavaScript callbacks, dialogs,
 * broadcasts or a built IAP URI. The builder methods make callback, close and purchase-result URIs
 * in the SCHEME namespace.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView

import com.zalvovan.Log
import com.zalvovan.cache.NetworkExtensionCache
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.core.SessionImpl
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.util.Utils

import org.json.JSONObject

import java.net.URISyntaxException

internal object WebViewDeepLinkUtil {

  private val TAG = WebViewDeepLinkUtil::class.java.name

  // Scheme
  const val SCHEME_INTENT = "intent"
  const val SCHEME_MARKET = "market"

  // Host
  const val HOST_APP_EVENT = "app.event.manager"
  const val HOST_CURRENT_KIT = "nmwebview"

  // Path
  const val PATH_SHOW = "show"
  const val PATH_COPY = "copy"
  const val PATH_PASTE = "paste"
  const val PATH_RUN = "run"
  const val PATH_REWARD = "reward"
  const val PATH_PURCHASE = "purchase"

  fun startDeepLink(context: Context?, url: String?) {
    // A null url is parsed as an empty string, so the overload below gets one code path and
    // rejects it there for having no scheme.
    val uri = Uri.parse(url ?: "")
    startDeepLink(context, uri)
  }

  fun startDeepLink(context: Context?, uri: Uri) {
    if (context == null) {
      Log.w(TAG, "context is null")
      return
    }

    val scheme = uri.scheme ?: run {
      Log.e(TAG, "invalid uri : $uri")
      return
    }

    Log.v(TAG, "deeplink : $uri")

    val deeplinkIntent = Intent(Intent.ACTION_VIEW, uri)

    // Starting an activity from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, or
    // Android refuses the start.
    if (context !is Activity) {
      deeplinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    if (scheme == SCHEME) {
      ActivityManager.getInstance().onNewIntent(deeplinkIntent)
    } else {
      try {
        context.startActivity(deeplinkIntent)
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  fun startIntentDeepLink(activity: Activity, uri: Uri, webView: WebView?) {
    var intent: Intent? = null
    try {
      intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
      // Adding the browsable category and clearing component and selector stop the page from
      // targeting a named component. Only activities that accept browsable implicit intents can
      // then be reached.
      intent.addCategory(Intent.CATEGORY_BROWSABLE)
      intent.component = null
      intent.selector = null
      activity.startActivity(intent)
    } catch (e: URISyntaxException) {
      e.printStackTrace()
    } catch (e: ActivityNotFoundException) {
      // Intent is set here, because parseUri succeeded before startActivity threw. The fallback
      // URL wins over the market link, and with neither the link is dropped.
      val fallbackUrl = intent?.getStringExtra("browser_fallback_url")
      if (!fallbackUrl.isNullOrEmpty()) {
        webView?.loadUrl(fallbackUrl)
        return
      }

      val packageName = intent?.`package`
      if (!packageName.isNullOrEmpty()) {
        startDeepLink(activity, "market://details?id=$packageName")
        return
      }
    }
  }

  // [nmXXX://show/?url]
  fun startShowDeepLink(activity: Activity, uri: Uri): Boolean {
    val intentUrl = uri.getQueryParameter("url")

    Log.d(TAG, "/show url:loadUrl")

    // Returns true once a url is present, even if the nested startDeepLink then fails.
    if (intentUrl.isNullOrEmpty()) {
      Log.d(TAG, "/show url is null or empty")
      return false
    }

    startDeepLink(activity, intentUrl)
    return true
  }

  // [nmXXX://copy?text]
  fun startCopyDeepLink(context: Context?, uri: Uri) {
    val copyText = uri.getQueryParameter("text")
    Log.v("copyText", copyText)

    if (copyText.isNullOrEmpty()) {
      Log.w(TAG, "copyText is null or empty")
      return
    }

    // With a null context or no clipboard service, the copy silently does nothing.
    val manager = context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    val clipData = ClipData.newPlainText("simple text", copyText)
    manager?.setPrimaryClip(clipData)
  }

  // [nmXXX://paste?callback=xxx]
  fun startPasteDeepLink(context: Context, webView: WebView?, callback: String?) {
    // The clipboard is read and logged before the callback is checked, so an empty callback still
    // reads it.
    val clipData = Utils.getClipData(context)
    Log.v("clipData", clipData)

    if (callback.isNullOrEmpty()) {
      Log.d(TAG, "callback is null or empty")
      return
    }

    if (clipData.isNullOrEmpty()) {
      Log.w(TAG, "clipData is null or empty")
      return
    }

    // clipboard text is passed as an escaped JS string literal
    webView?.loadUrl("javascript:$callback(${JSONObject.quote(clipData)})")
  }

  fun startRunDeepLink(
    activity: Activity,
    gameCode: String?,
    onDimmedLayerTouch: Int = 0,
    onDimLayerTouchAction: Runnable? = null
  ): Boolean {
    // Returns false only for an empty gameCode; both dim-layer arguments pass unchanged to
    // DialogUtil.
    Log.d(TAG, "/run gameCode:$gameCode")

    if (gameCode.isNullOrEmpty()) {
      Log.d(TAG, "/run gameCode is null or empty")
      return false
    }

    val url = SessionImpl.getInstance().getUrl("gameInfoUrl")
    DialogUtil.showRunOrInstallGame(activity, url, gameCode, onDimmedLayerTouch, onDimLayerTouchAction)
    return true
  }

  // [nmXXX://reward?callback=xxx]
  fun startRewardDeepLink(activity: Activity, uri: Uri, webView: WebView?) {
    // The rewarded broadcast goes out whether or not a callback exists; the callback is then run
    // with no arguments.
    WebViewBroadcast.send(activity.applicationContext, WebViewBroadcast.ACTION_CALL_ON_REWARDED)

    val callback = uri.getQueryParameter("callback")
    if (!callback.isNullOrEmpty() && webView != null) {
      webView.loadUrl("javascript:$callback()")
    }
  }

  // [nmiapXXX://purchase?storeType=xxx&gameCode=xxx&productCode=xxx&playerId=xxx&trackingId=xxx&pMode=WV&callbackUri=xxx]
  private fun getPurchaseUri(trackingId: String?, productCode: String?): Uri {
    val uri = Uri.Builder().apply {
      scheme(SCHEME_IAP)
      authority("purchase")
      appendQueryParameter("storeType", ConfigurationImpl.getInstance().market)
      appendQueryParameter("gameCode", ConfigurationImpl.getInstance().gameCode)
      appendQueryParameter("productCode", productCode)
      appendQueryParameter("playerId", SessionImpl.getInstance().getPlayerID())
      appendQueryParameter("trackingId", trackingId)
      appendQueryParameter("pMode", "WV")
      appendQueryParameter("callbackUri", "$HOST_APP_EVENT/purchase")

      val keys = NetworkExtensionCache.getInstance().keySet()
      keys?.forEach { key ->
        appendQueryParameter(key, NetworkExtensionCache.getInstance().get(key))
      }

      SessionImpl.getInstance().getWorld()?.let {
        if (it.isNotEmpty()) appendQueryParameter("worldId", it)
      }
    }.build()

    Log.i(TAG, uri.toString())

    return uri
  }

  // [nmXXX://purchase?productCode=xxx]
  fun startPurchaseDeepLink(activity: Activity, uri: Uri, trackingId: String): Boolean {
    val productCode = uri.getQueryParameter("productCode")
    if (productCode.isNullOrEmpty()) {
      Log.d(TAG, "/purchase productCode is null or empty")
      return false
    }

    // SCHEME_IAP ("nmiapabc") never equals SCHEME ("nmabc") for the same gameCode, so the purchase
    // URI always goes through startActivity.
    startDeepLink(activity, getPurchaseUri(trackingId, productCode))
    return true
  }

  // [nmXXX://app.event.manager/purchase?resultCode=0]
  fun getRewardedUri(): Uri {
    // Because this URI uses SCHEME, handing it to startDeepLink routes it to onNewIntent rather
    // than another app.
    val uri = Uri.Builder().apply {
      scheme(SCHEME)
      authority(HOST_APP_EVENT)
      path(PATH_PURCHASE)
      appendQueryParameter("resultCode", "0")
    }.build()

    Log.i(TAG, uri.toString())

    return uri
  }

  fun startAppEventDeepLink(activity: Activity, uri: Uri, trackingId: String) {
    // The app-event link is dispatched before the close request is sent with RESULT_OK.
    startDeepLink(activity, uri)
    WebViewBroadcast.requestClose(WebViewResult.RESULT_OK, trackingId)
  }

  fun startOtherKitDeepLink(activity: Activity, uri: Uri, closeKitName: String, callbackKitName: String, trackingId: String) {
    // buildUpon keeps the incoming path and query, so close, closeId and callback are appended
    // after any existing parameters.
    val otherKitUri = uri.buildUpon()
      .appendQueryParameter("close", closeKitName)
      .appendQueryParameter("closeId", trackingId)
      .appendQueryParameter("callback", callbackKitName)
      .build()

    startDeepLink(activity, otherKitUri)
  }

  // [SCHEME://KIT_NAME/callback]
  fun getCallbackUri(kitName: String): Uri {
    val uri = Uri.Builder().apply {
      scheme(SCHEME)
      authority(kitName)
      path("callback")
    }.build()

    Log.i(TAG, uri.toString())

    return uri
  }

  // [SCHEME://KIT_NAME/close?closeId=xxx]
  fun getCloseUri(kitName: String, closeId: String?): Uri {
    val uri = Uri.Builder().apply {
      scheme(SCHEME)
      authority(kitName)
      path("close")
      // A null closeId becomes an empty value, so the closeId parameter is always present.
      appendQueryParameter("closeId", closeId.orEmpty())
    }.build()

    Log.i(TAG, uri.toString())

    return uri
  }

  /**
   * Both schemes are rebuilt from ConfigurationImpl on each access. A missing configuration or
   * gameCode yields just "nm" or "nmiap".
   */
  val SCHEME get() = "nm" + (ConfigurationImpl.getInstance()?.gameCode ?: "")
  val SCHEME_IAP get() = "nmiap" + (ConfigurationImpl.getInstance()?.gameCode ?: "")

  /**
   * All slashes are stripped before an ignore-case compare, so "/show/" matches "SHOW". A null
   * value matches only a null path, following Kotlin's nullable String.equals.
   */
  fun matches(value: String?, path: String?) = value?.replace("/", "").equals(path, true)
}
