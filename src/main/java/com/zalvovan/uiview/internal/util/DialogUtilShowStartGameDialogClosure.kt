/*
 * Runnable that builds the start-game prompt. It reads the message, confirm and cancel texts from
 * the application's string resources and hands them, together with both click listeners, to
 * DialogUtil.showAskDialog. It then sets DialogUtil.isShowPopup to true. The paired listener
 * classes set that flag back to false when a button is clicked.
 */
package com.zalvovan.uiview.internal.util

import android.app.Activity
import android.content.DialogInterface
import com.zalvovan.util.Utils

internal class DialogUtilShowStartGameDialogClosure(
    private val activity: Activity,
    private val positiveListener: DialogInterface.OnClickListener,
    private val negativeListener: DialogInterface.OnClickListener
) : Runnable {
    override fun run() {
        // Each id comes from Utils.getResourceId with the resource type and entry name, and every
        // lookup goes through the application context rather than the activity itself.
        val mes: String = activity.applicationContext.resources.getString(
            Utils.getResourceId(
                activity.applicationContext,
                "string",
                "nm_uiview_start_game_desc"
            )
        )
        val ok: String = activity.applicationContext.resources.getString(
            Utils.getResourceId(
                activity.applicationContext,
                "string",
                "nm_uiview_start_game_confirm"
            )
        )
        val cancle: String = activity.applicationContext.resources.getString(
            Utils.getResourceId(
                activity.applicationContext,
                "string",
                "nm_uiview_start_game_cancle"
            )
        )

        DialogUtil.showAskDialog(
            activity, mes, ok, cancle,
            positiveListener, negativeListener
        )

        // The flag is set only after showAskDialog has been called; both listener classes clear it
        // in their onClick.
        DialogUtil.isShowPopup = true
    }
}
