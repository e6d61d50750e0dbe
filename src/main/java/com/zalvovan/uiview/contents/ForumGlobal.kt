/*
 * Holds the forum-wide constants and builds the forum's WebViewController. It turns show deep
 * links into Forum instances and keeps ForumNetwork's cached notice state in step with session and
 * language changes. Session init clears the cached notice fields. Sign-in calls updateNoticeExist.
 * Updates of kind 1 or 2 also clear the init flag and call updateNoticeExist. A language change
 * only clears the init flag, so the next Intro load fetches the notice state synchronously.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import com.zalvovan.Log
import com.zalvovan.base.GameDetails
import com.zalvovan.uiview.OnWebViewEventListener
import com.zalvovan.uiview.WebViewConfig
import com.zalvovan.uiview.WebViewResult
import com.zalvovan.uiview.contents.internal.forum.ForumNetwork
import com.zalvovan.uiview.internal.WebViewController
import com.zalvovan.uiview.internal.util.DialogUtil
import com.zalvovan.uiview.internal.util.WebViewPreference

object ForumGlobal : Contents.Global() {

    /**
     * These values are matched both by Forum.onLoadUrl and by the deep link's type query
     * parameter.
     */
    const val TYPE_OFFICIAL = 1
    const val TYPE_GUILD = 2
    const val TYPE_INTRO = 3

    private val TAG = ForumGlobal::class.java.name
    override val contentsCode = 4
    override val contentsName = "forum"
    /**
     * Preference names used by the shared contents logic for this content's stored settings and
     * skip count.
     */
    override val preferenceConfig = WebViewPreference.Config(
            "ZalvovanS.ForumWebView",
            "ZalvovanS.ForumWebViewSkipCount")

    override fun getWebViewController(activity: Activity, dialog: Dialog,
                                      contents: Contents,
                                      listener: OnWebViewEventListener,
                                      config: WebViewConfig.Value): WebViewController {
        return object : WebViewController(activity, dialog, contents, listener, config) {
            /**
             * Once a page finishes, the progress bar is hidden, back/forward state is synced and
             * the error view follows isError.
             */
            override fun onPageFinished(view: WebView?, url: String?, isError: Boolean) {
                viewManager.run {
                    setProgressBarVisible(false)
                    syncControllerBarBackForward()
                    toggleRefreshStop(false)
                    setErrorViewVisible(isError)
                }
            }

            /**
             * On page start the progress bar is shown, and the error view is left as it was.
             */
            override fun onPageStarted(view: WebView?, url: String?,
                                       favicon: Bitmap?) {
                viewManager.run {
                    setProgressBarVisible(true)
                    syncControllerBarBackForward()
                    toggleRefreshStop(false)
                }
            }
        }
    }

    override fun getContentsForShowDeepLink(activity: Activity,
                                            showPathUri: Uri): Contents? {
        // The -9999 start value means a missing or non-numeric type reaches the else branch;
        // type=abc reports an invalid forum type with "-9999".
        var type = -9999
        try {
            type = (showPathUri.getQueryParameter("type") ?: "").toInt()
        } catch (e: NumberFormatException) {
            // 숫자가 아닌 type 은 아래에서 잘못된 포럼 타입으로 처리됩니다.
        }

        when (type) {
            TYPE_OFFICIAL -> return Forum.Official()
            TYPE_GUILD -> {
                val guildId = showPathUri.getQueryParameter("guildId")
                // A missing or empty guildId logs a warning, shows an error dialog and falls
                // through to return null.
                if (!guildId.isNullOrEmpty()) {
                    return Forum.Guild(guildId)
                }

                val emptyGuildId = resultFactory.create(
                        WebViewResult.RESULT_CODE_FORUM_EMPTY_GUILD_ID, null, true)
                Log.w(TAG, emptyGuildId.message)
                DialogUtil.showErrorDialog(activity, emptyGuildId.resultCode)
            }
            TYPE_INTRO -> return Forum.Intro()
            else -> {
                val invalidForumType = resultFactory.create(
                        WebViewResult.RESULT_CODE_FORUM_INVALID_FORUM_TYPE, null, true, null, type.toString())
                Log.w(TAG, invalidForumType.message)
                DialogUtil.showErrorDialog(activity, invalidForumType.resultCode)
            }
        }

        // Null is reached only after an error dialog has been shown.
        return null
    }

    override fun onInitializedSession() {
        // The return code is reset to -1, not 0, and the init flag is cleared, so an Intro load
        // before a fresh fetch syncs the state again.
        ForumNetwork.isInitNoticeExist = false
        ForumNetwork.noticeExist = false
        ForumNetwork.noticeExistReturnCode = -1
        ForumNetwork.noticeExistCafeId = ""
    }

    override fun onSignedSession() {
        super.onSignedSession()

        ForumNetwork.updateNoticeExist()
    }

    override fun onUpdatedSession(which: Int) {
        super.onUpdatedSession(which)

        // Only update kinds 1 and 2 invalidate and refresh the notice state; all other kinds keep
        // the cached values.
        if (which == 1 || which == 2) {
            ForumNetwork.isInitNoticeExist = false
            ForumNetwork.updateNoticeExist()
        }
    }

    init {
        // The listener is registered once, when this object is first initialized, and reacts only
        // to the "language" key.
        GameDetails.addListener { _, key, _, _ ->
            when (key) {
                "language" -> {
                    Log.d(TAG, "LANGUAGE CHANGED")
                    ForumNetwork.isInitNoticeExist = false
                }
            }
        }
    }
}
