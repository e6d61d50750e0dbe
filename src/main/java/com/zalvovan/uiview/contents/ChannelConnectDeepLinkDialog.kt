/*
 * Supplies an AlertDialog builder step that shows a message with one dismissing button.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.app.AlertDialog

internal class ChannelConnectDeepLinkDialog(
    private val channelConnect: ChannelConnect,
    private val activity: Activity,
    private val message: String) : (AlertDialog.Builder) -> AlertDialog.Builder {

    /**
     * The button label comes from the "auth.msg.9" resource through ChannelConnect.getString.
     */
    override fun invoke(builder: AlertDialog.Builder): AlertDialog.Builder =
        builder.setMessage(message)
            .setPositiveButton(channelConnect.getString(activity, "auth.msg.9")) { dialog, _ ->
                dialog.dismiss()
            }
}
