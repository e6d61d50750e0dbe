/*
 * Shows dialogs and toasts for a web view UI, and decides whether to offer to start an installed
 * game or to open a store page for it. The volatile flag isShowPopup is set by both
 * showRunOrInstallGame overloads and by showAlertDialog. Those entry points log and return while
 * it is set. Failure paths, the store-launch path and the confirm dialogs' dismiss listeners clear
 * it. The URL-based overload fetches game info over HTTP, picks a package name and store URL from
 * the JSON reply, then either shows the start-game dialog or starts a view intent carrying a
 * referral URL.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.analytics.ReferralReceiver
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.uiview.internal.WebViewDialog
import com.zalvovan.util.Utils
import com.zalvovan.webview.R
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

internal object DialogUtil {
    private val TAG: String = DialogUtil::class.java.name
    /**
     * Prefix that gets a package name appended, used whenever no store URL is found.
     */
    private const val GOOGLE_MARKET_BASE_URL = "market://details?id="

    /**
     * Read and written from UI callbacks and from the HTTP listener. The dismiss listeners in
     * showAlertDialog and showAskDialog both clear it, although showAskDialog never sets it.
     */
    @Volatile
    var isShowPopup: Boolean = false

    /**
     * A button click sets this before calling cancel(). The dismiss listener reads it to choose a
     * callback, then resets it to false so the next dialog starts on the negative side.
     */
    @Volatile
    var isPositive: Boolean = false

    /**
     * Posts makeBuilder to the UI thread only for a live activity; otherwise the request is logged
     * and dropped.
     */
    private fun runOnUiThread(activity: Activity?, makeBuilder: ((activity: Activity) -> Unit)) {
        if (activity != null && !activity.isFinishing) {
            activity.runOnUiThread {
                makeBuilder(activity)
            }
        } else {
            Log.w(TAG, "activity is null or finishing")
        }
    }

    /**
     * The caller's lambda configures and returns the themed builder. Finishing is checked again
     * inside the posted block, because the activity can start finishing after the post.
     */
    fun showDialog(activity: Activity?, makeBuilder: ((AlertDialog.Builder) -> AlertDialog.Builder)) {
        runOnUiThread(activity) {
            makeBuilder(AlertDialog.Builder(ContextThemeWrapper(it, WebViewDialog.THEME)))
                    .let { builder ->
                        if (activity != null && !activity.isFinishing) {
                            builder.create().show()
                        }
                    }
        }
    }

    /**
     * For example, errorCode 404 yields "<unexpected error text> [404]". If a resource is missing,
     * the strings that were not yet read stay empty. With a null activity both strings are empty
     * and showDialog drops the request.
     */
    fun showErrorDialog(activity: Activity?, errorCode: Int) {
        var message = ""
        var positiveStr = ""
        try {
            val exceptionStr: String = activity?.getString(R.string.nm_webview_unexpected_error) ?: ""
            message = exceptionStr
            message = "$exceptionStr [$errorCode]"

            positiveStr = activity?.getString(R.string.nm_webview_confirm) ?: ""
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }

        // The single button only dismisses; nothing else reacts to the choice.
        showDialog(activity) {
            it.setMessage(message)
                    .setPositiveButton(positiveStr) { di: DialogInterface?, _: Int ->
                        di?.dismiss()
                    }
        }
    }

    /**
     * Package-name variant with no network call. If the package is installed, the start-game
     * dialog is shown and the flag is left set. Otherwise the store is opened and the flag is
     * cleared.
     */
    fun showRunOrInstallGame(activity: Activity, packageName: String, adKey: Int) {
        if (isShowPopup) {
            Log.d(TAG, "Already popup is showing")
            return
        }

        isShowPopup = true
        // The application context is used only for the package manager lookup.
        val context = activity.applicationContext
        if (isInstalledPackage(context, packageName)) {
            showStartGameDialog(activity, packageName, null)
        } else {
            try {
                val url = ReferralReceiver.makeReferralUrl(GOOGLE_MARKET_BASE_URL + packageName, adKey)
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Cleared whether or not startActivity succeeded.
            isShowPopup = false
        }
    }

    fun showRunOrInstallGame(activity: Activity, url: String, gameCode: String, adKey: Int, runnable: Runnable?) {
        if (isShowPopup) {
            Log.d(TAG, "Already popup is showing")
            return
        }

        // Set before the asynchronous request, so other popups are blocked until onReceive
        // finishes.
        isShowPopup = true
        requestGameInfo(url, gameCode, object: HttpAsyncTask.HttpAsyncTaskListener {
            override fun onReceive(result: Result, response: String?) {
                // A failed request shows the network error toast and releases the flag.
                if (!result.isSuccess) {
                    showErrorToast(activity)
                    isShowPopup = false
                    return
                }

                var packageString: String? = null
                var url: String

                try {
                    // Expects {"games":[{"packageName":{...},"appStores":[...]}]}, and only the
                    // first game is used. A missing key or an empty array throws JSONException,
                    // which the catch below handles.
                    val gamesJsonArray = JSONObject(response).getJSONArray("games")
                    val gamesJsonObject = gamesJsonArray.getJSONObject(0)
                    val packageNameJsonObject = gamesJsonObject.getJSONObject("packageName")

                    // check installed app
                    val market = Configuration.getMarket()
                    // The market-specific key is tried first; for example, market "tStore" looks
                    // up "tStorePackage". A missing or empty value falls back to "googlePackage".
                    packageString = if (packageNameJsonObject.has(market + "Package")) {
                        packageNameJsonObject.getString(market + "Package")
                    } else null

                    if (TextUtils.isEmpty(packageString)) {
                        packageString = packageNameJsonObject.getString("googlePackage")
                    }

                    val context = activity.applicationContext
                    // Installation is checked before the empty-package test below.
                    val isInstalled = isInstalledPackage(context, packageString!!)

                    // "tStore" is lowercased so it matches appStoreType values; other markets are
                    // used unchanged.
                    val market1 = if (!TextUtils.isEmpty(market) && market == "tStore") "tstore" else market

                    val appStoresJsonArray = gamesJsonObject.getJSONArray("appStores")
                    val count = appStoresJsonArray.length()
                    var tmpUrl: String? = null
                    // The first entry whose type contains both market1 and "Mobile" wins. For
                    // example, with "tstore", "tstoreMobile" matches and "tstoreWeb" does not.
                    for (i in 0 until count) {
                        val appStoreObject = appStoresJsonArray.getJSONObject(i)
                        val type = appStoreObject.getString("appStoreType")
                        val storeUrl = appStoreObject.getString("appStoreUrl")
                        if (type.contains(market1) && type.contains("Mobile")) {
                            tmpUrl = storeUrl
                            break
                        }
                    }

                    if (TextUtils.isEmpty(packageString)) {
                        showErrorToast(activity)
                        isShowPopup = false
                        return
                    }

                    // On this path the flag stays set and the start-game dialog takes over.
                    if (isInstalled) {
                        showStartGameDialog(activity, packageString!!, runnable)
                        return
                    } else {
                        // With no matching store entry, the store URL is built from the package
                        // name.
                        url = if (TextUtils.isEmpty(tmpUrl)) {
                            GOOGLE_MARKET_BASE_URL + packageString
                        } else {
                            tmpUrl!!
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    showErrorToast(activity)
                    isShowPopup = false
                    return
                }

                // Failures such as no app handling the URI are printed and swallowed, and the flag
                // is still released below.
                try {
                    val refUrl = ReferralReceiver.makeReferralUrl(url, adKey)
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(refUrl)))
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                isShowPopup = false
            }
        })
    }

    /**
     * A NameNotFoundException means the package is not installed. The returned info is ignored.
     */
    private fun isInstalledPackage(context: Context, packageString: String): Boolean {
        val pm = context.packageManager
        return try {
            pm.getPackageInfo(packageString, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun requestGameInfo(url: String, gameCode: String, listener: HttpAsyncTask.HttpAsyncTaskListener) {
        val urlStr = StringBuffer().append(url).append("/extend?gameCode=").append(gameCode).toString()
        val headers = HashMap<String, String>()
        val httpAsyncTask = HttpAsyncTask(urlStr, "GET")
        Log.d(TAG, "requestGameInfo")
        httpAsyncTask.execute(headers, listener)
    }

    /**
     * Builds a title-less dialog from a layout looked up by name, with the right button as
     * positive and the left as negative. It returns early while another popup is showing.
     */
    fun showAlertDialog(activity: Activity, content: String, positive: String, negative: String,
                       positiveListener: DialogInterface.OnClickListener,
                       negativeListener: DialogInterface.OnClickListener) {

        if (isShowPopup) {
            Log.d(TAG, "Already popup is showing")
            return
        }

        isShowPopup = true
        val confirmDialog = Dialog(activity)
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        confirmDialog.setContentView(Utils.getLayoutId(activity.applicationContext, "nm_confirm_dialog_no_titlebar"))
        confirmDialog.window!!.setBackgroundDrawable(ColorDrawable(0x0000FF00))

        val text = confirmDialog.findViewById<View>(Utils.getViewId(activity.applicationContext, "dialog_message_text")) as TextView
        text.text = content

        val rightBtn = confirmDialog.findViewById<View>(Utils.getViewId(activity, "dialog_right_button")) as Button
        rightBtn.text = positive
        // Both buttons call cancel(), which also dismisses. The callback therefore runs from the
        // dismiss listener and not from the click.
        rightBtn.setOnClickListener {
            isPositive = true
            confirmDialog.cancel()
        }

        val leftBtn = confirmDialog.findViewById<View>(Utils.getViewId(activity, "dialog_left_button")) as Button
        leftBtn.text = negative
        leftBtn.setOnClickListener {
            isPositive = false
            confirmDialog.cancel()
        }

        // Any dismissal, including back, runs exactly one listener with which = 0. Back leaves
        // isPositive false, so the negative listener runs.
        confirmDialog.setOnDismissListener {
            (if (isPositive) positiveListener else negativeListener).onClick(confirmDialog, 0)
            isPositive = false
            isShowPopup = false
        }

        confirmDialog.show()
    }

    /**
     * Posts to the UI thread so it can be called from the HTTP listener. The message is looked up
     * by resource name.
     */
    private fun showErrorToast(activity: Activity) {
        activity.runOnUiThread {
            val context = activity.applicationContext
            val access = Utils.getResourceId(context, "string", "nm_uiview_network_error")
            val toastMessage = context.resources.getString(access)
            Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Same layout and button logic as showAlertDialog, but it neither checks nor sets isShowPopup.
     */
    internal fun showAskDialog(activity: Activity, message: String, rightText: String, leftText: String,
                      positiveListener: DialogInterface.OnClickListener,
                      negativeListener: DialogInterface.OnClickListener) {

        val confirmDialog = Dialog(activity)
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        confirmDialog.setContentView(Utils.getLayoutId(activity.applicationContext, "nm_confirm_dialog_no_titlebar"))
        confirmDialog.window!!.setBackgroundDrawable(ColorDrawable(0x0000FF00))

        val text = confirmDialog.findViewById<View>(Utils.getViewId(activity.applicationContext, "dialog_message_text")) as TextView
        text.text = message

        val rightBtn = confirmDialog.findViewById<View>(Utils.getViewId(activity, "dialog_right_button")) as Button
        rightBtn.text = rightText
        rightBtn.setOnClickListener {
            isPositive = true
            confirmDialog.cancel()
        }

        val leftBtn = confirmDialog.findViewById<View>(Utils.getViewId(activity, "dialog_left_button")) as Button
        leftBtn.text = leftText
        leftBtn.setOnClickListener {
            isPositive = false
            confirmDialog.cancel()
        }

        // Clears isShowPopup on dismiss even though this dialog never set it.
        confirmDialog.setOnDismissListener {
            (if (isPositive) positiveListener else negativeListener).onClick(confirmDialog, 0)
            isPositive = false
            isShowPopup = false
        }

        confirmDialog.show()
    }

    /**
     * Packs the activity and package into the positive listener and the runnable into the negative
     * one, then posts the dialog-building closure to the UI thread.
     */
    private fun showStartGameDialog(activity: Activity, packageString: String?, runnable: Runnable?) {
        val runPositiveListener = DialogUtilShowStartGameDialogPositiveListenerClosure(activity, packageString)
        val runNegativeListener = DialogUtilShowStartGameDialogNegativeListenerClosure(runnable)

        activity.runOnUiThread(DialogUtilShowStartGameDialogClosure(activity, runPositiveListener, runNegativeListener))
    }
}
