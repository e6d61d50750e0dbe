/*
 * Holds one flag, useGooglePlayGames, which is read from res/xml/nmconfiguration.xml when the
 * object is first accessed. If the application context is null or the resource is missing, the
 * flag stays false. If parsing throws, the flag keeps whatever value it had before the error.
 */
package com.zalvovan.pgs

import com.zalvovan.Log
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.ConfigurationImpl
import org.xmlpull.v1.XmlPullParser

internal object PGSConfiguration {
    private val TAG = "PGSConfiguration"

    private var useGooglePlayGames = false

    init {
        initWithXml()
    }

    private fun initWithXml() {
        val context = ActivityManager.getInstance().applicationContext
        if (context == null) {
            android.util.Log.e(ConfigurationImpl.TAG, "context is null")
            return
        }

        // getIdentifier returns 0 when the app package has no xml resource with this name.
        val identifier = context.resources.getIdentifier("nmconfiguration", "xml", context.packageName)
        if (identifier == 0) {
            Log.e(ConfigurationImpl.TAG, "res/xml/nmconfiguration.xml file is not found")
            return
        }

        val xml = context.resources.getXml(identifier)
        loadXml(xml)
    }

    private fun loadXml(xml: XmlPullParser) {
        try {
            var eventType = xml.eventType
            var tag: String? = null
            // tag holds the most recent start tag, so each TEXT event is matched to the element
            // opened before it. For example, in <useGooglePlayGames>true</useGooglePlayGames>, the
            // text "true" sets the flag.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = xml.name
                } else if (eventType == XmlPullParser.TEXT) {
                    if (tag.equals("useGooglePlayGames", ignoreCase = true))
                        // toBoolean is true only for "true" in any letter case, so "yes" or "1"
                        // set the flag to false.
                        useGooglePlayGames = xml.text.toBoolean()
                }

                eventType = xml.next()
            }
        } catch (e: Exception) {
            Log.w(ConfigurationImpl.TAG, "nmconfiguration.xml file parsing fail")
            e.printStackTrace()
        }
        android.util.Log.d(TAG, "PGSConfiguration parsing completed. useGooglePlayGames is $useGooglePlayGames")
    }

    fun useGooglePlayGames(): Boolean {
        return useGooglePlayGames
    }
}
