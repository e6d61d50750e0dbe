/*
 * Handles the result of a session channel-connect request by turning its result code into a
 * localized message and showing that message in a dialog. On success it sends a connected log,
 * adds the channel key to the shared set in ChannelConnectChannelManager, and reloads the channel
 * connect page in the given web view. Other codes map to cancel, progress or error strings, and
 * code 327682 first selects the Cancel option the session offered. The channel name and id key
 * arrive as Ref.ObjectRef, so the values read are the ones current when the callback fires, not
 * the ones present when the listener was built.
 */
package com.zalvovan.uiview.contents

import android.app.Activity
import android.webkit.WebView
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.Session
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectChannelManager
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectConfig
import com.zalvovan.uiview.contents.internal.channelconnect.ChannelConnectLog
import com.zalvovan.uiview.internal.util.DialogUtil
import kotlin.jvm.internal.Ref

internal class ChannelConnectDeepLinkListener(private val connect: ChannelConnect, private val activity: Activity, private val channelCode: String, private val channelName: Ref.ObjectRef<String>, private val session: Session, private val idKey: Ref.ObjectRef<String?>, private val webView: WebView) : Session.ConnectToChannelListener {
    override fun onConnect(result: Result, options: MutableList<Session.ChannelConnectOption>?) {
        Log.v(ChannelConnect.TAG, "connectToChannel callback | onConnect : $result")

        val resultMessage = when (result.code) {
            0 -> {
                var mappedChannelName = connect.getString(activity, "auth.channel.${channelCode}")
                // A missing or empty mapped name falls back to the raw channel name, and then to
                // an empty string if that is null.
                if (mappedChannelName.isNullOrEmpty()) mappedChannelName = channelName.element ?: ""

                val gameCode = Configuration.getGameCode()
                val channelID = session.getChannelID(channelName.element)
                ChannelConnectLog.sendChannelConnectedLog(gameCode, channelCode, channelID)
                if (!idKey.element.isNullOrEmpty()) {
                    // The match is case-sensitive and removes every "Key" substring, so an id key
                    // "AbcKey" is stored as "Abc".
                    val additionalKey = idKey.element!!.replace("Key", "", false)
                    ChannelConnectChannelManager.connectedChannelsByChannelConnect.add(additionalKey)
                }

                val reloadUrl = ChannelConnectConfig.channelConnectUrl
                Log.v(ChannelConnect.TAG, "url : $reloadUrl")
                // The page is reloaded before the message is built and the dialog is shown.
                webView.loadUrl(reloadUrl)
                connect.getString(activity, "auth.msg.5", mappedChannelName)
            }
            65539, 65540 -> {
                "${connect.getString(activity, "auth.error.3")}\n${connect.getString(activity, "auth.error.1", result.code)}"
            }
            131073 -> {
                connect.getString(activity, "auth.cancel")
            }
            196614 -> {
                connect.getString(activity, "auth.progress")
            }
            327682 -> {
                // Null options are treated as an empty list, and only the first Cancel option is
                // selected, with null as the second argument.
                for (option in options.orEmpty()) {
                    if (option.type == Session.ChannelConnectOptionType.Cancel) {
                        session.selectChannelConnectOption(option, null)
                        break
                    }
                }

                connect.getString(activity, "auth.msg.8")
            }
            else -> {
                "${connect.getString(activity, "auth.error.2")}\n${connect.getString(activity, "auth.error.1", result.code)}"
            }
        }

        // When the activity is finishing, the dialog is skipped and the message is only logged as
        // a warning.
        if (!activity.isFinishing) {
            DialogUtil.showDialog(activity, ChannelConnectDeepLinkDialog(connect, activity, resultMessage))
        }
        else {
            Log.w(ChannelConnect.TAG, "activity is finishing : $resultMessage")
        }
    }
}
