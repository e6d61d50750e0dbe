/*
 * Declares what the view and web client code expects from a web view screen: identifying values,
 * the hosting activity and content, and page lifecycle callbacks. A call to close ends the screen
 * with a result.
 */
package com.zalvovan.uiview.internal.template

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.Contents

import java.util.HashMap

interface BaseWebViewController {

    val trackingId: String

    val contentsName: String

    val callbackKitName: String

    val userData: HashMap<String, String>

    val contents: Contents

    val activity: Activity

    fun doNotShowToday()

    fun addFullScreenView(view: View?, customViewCallback: WebChromeClient.CustomViewCallback?)

    fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?)

    fun onPageFinished(view: WebView?, url: String?, isError: Boolean)

    fun onProgressChanged(view: WebView?, progress: Int)

    fun onReceivedTitle(view: WebView?, title: String?)

    /**
     * Called with no argument, close reports RESULT_OK.
     */
    fun close(result: WebViewResult? = WebViewResult.RESULT_OK)
}
