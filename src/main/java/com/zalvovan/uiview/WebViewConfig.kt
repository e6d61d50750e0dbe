/*
 * Collects optional settings for a web view screen in a fluent builder, then freezes them into
 * WebViewConfig.Value, which fills every unset field with a default. Null means "not set", so two
 * configs merge by serialising one with toJSONObject and feeding it to update, where only present
 * keys override. Settings fall into a view group (bars, dim, stroke colour, immersive mode) and a
 * web group (extra user agent, user data), each with its own update and isSet check. Settings
 * registered through byGMC2 are deferred: they read a session value only when setByGMC2 runs,
 * which must happen before build for them to reach the Value.
 */
package com.zalvovan.uiview

import android.graphics.Color
import com.zalvovan.Log
import com.zalvovan.core.SessionImpl
import org.json.JSONException
import org.json.JSONObject

@Suppress("MemberVisibilityCanBePrivate", "unused")
class WebViewConfig {

    /**
     * Maps immersive modes to the integers stored in JSON under useImmersiveSticky; NONE is also
     * the default in Value.
     */
    enum class ImmersiveMode(val value: Int) {
        NONE(0),
        USE(1),
        NOT_USE(2);

        companion object {
            /**
             * Null or an unknown number such as 3 yields null, which the setters treat as "not
             * set".
             */
            fun valueOf(value: Int?) = when (value) {
                NONE.value -> NONE
                USE.value -> USE
                NOT_USE.value -> NOT_USE
                else -> null
            }
        }
    }

    /**
     * Deferred setters queued by byGMC2 and byGMC2Boolean, run in insertion order and emptied by
     * setByGMC2.
     */
    private val setByGmc2RunnableList = arrayListOf<Runnable>()

    var useTitleBar: Boolean? = null
        internal set
    /**
     * Holds only null or a string that Color.parseColor accepted, because setStrokeColor is its
     * sole writer.
     */
    private var strokeColorValue: String? = null
    var useControllerBar: Boolean? = null
        internal set
    /**
     * Kept even while the controller bar is off, but then hidden from the public getter,
     * toJSONObject and build.
     */
    internal var controllerBarConfigValue: ControllerBarConfig? = null
    var useDim: Boolean? = null
        internal set
    var useFloatingBackButton: Boolean? = null
        internal set
    var useProgressBar: Boolean? = null
        internal set
    var useNotShowToday: Boolean? = null
        internal set
    var useImmersiveSticky: ImmersiveMode? = null
        internal set

    var extraUserAgent: String? = null
        internal set
    /**
     * Updates merge into this map rather than replacing it; a later value for an existing key
     * overwrites it.
     */
    val userData = hashMapOf<String,String>()

    val strokeColor: String? get() = strokeColorValue
    // The controller bar configuration only applies while the controller bar is enabled
    val controllerBarConfig: ControllerBarConfig? get() = if(useControllerBar == true) controllerBarConfigValue else null

    /**
     * Applies both groups from the same object; a null object changes nothing, and keys missing
     * from it leave their fields as they are.
     */
    fun update(json: JSONObject?): WebViewConfig {
        updateWebConfig(json)
        updateViewConfig(json)
        return this
    }
    /**
     * Merges another config into this one: its toJSONObject drops null fields, so only its set
     * values override. For example, this with useDim true updated from a config holding only
     * useTitleBar false ends with both.
     */
    internal fun update(config: WebViewConfig?): WebViewConfig {
        update(config?.toJSONObject())
        return this
    }

    /**
     * A present key whose value is not a string, including JSON null, clears extraUserAgent rather
     * than leaving it.
     */
    internal fun updateWebConfig(json: JSONObject?) : WebViewConfig {
        json?.let {
            it.opt("extraUserAgent")?.also { value -> extraUserAgent = value as? String }
            (it.opt("userData") as? JSONObject)?.also {
                // optString turns non-string values into their text form, so a number 5 is stored
                // as "5".
                it.keys().forEach { key ->
                    userData.put(key, it.optString(key))
                }
            }
        }
        return this
    }

    /**
     * Each present key overwrites its field; a value of the wrong type, such as "yes" for
     * useTitleBar, becomes null and unsets it, and strokeColor still passes through validation.
     */
    internal fun updateViewConfig(json: JSONObject?) : WebViewConfig {
        json?.let {
            it.opt("useTitleBar")?.also { value -> useTitleBar(value as? Boolean) }
            it.opt("strokeColor")?.also { value -> strokeColor(value as? String) }
            it.opt("useDim")?.also { value -> useDim(value as? Boolean) }
            it.opt("useFloatingBackButton")?.also { value -> useFloatingBackButton(value as? Boolean) }
            it.opt("useControllerBar")?.also { value -> useControllerBar(value as? Boolean) }
            // Replaces any previous controller bar configuration instead of merging into it; a
            // non-object value gives one with every entry unset.
            it.opt("controllerBarConfiguration")?.also { value ->
                controllerBarConfig(ControllerBarConfig().update(value as? JSONObject))
            }
            it.opt("useProgressBar")?.also { value -> useProgressBar(value as? Boolean) }
            it.opt("useNotShowToday")?.also { value -> useNotShowToday(value as? Boolean) }
            // Only an Int payload maps to a mode; any other number type or unknown code unsets the
            // mode.
            it.opt("useImmersiveSticky")?.also { value -> useImmersiveSticky(ImmersiveMode.valueOf(value as? Int)) }
        }
        return this
    }

    internal fun updateWebConfig(config: WebViewConfig?) : WebViewConfig {
        updateWebConfig(config?.toJSONObject())
        return this
    }

    internal fun updateViewConfig(config: WebViewConfig?) : WebViewConfig {
        updateViewConfig(config?.toJSONObject())
        return this
    }

    /**
     * A controller bar configuration on its own does not count as a set view config.
     */
    internal fun isSetViewConfig(): Boolean {
        return useTitleBar != null
                || strokeColor != null
                || useDim != null
                || useFloatingBackButton != null
                || useControllerBar != null
                || useProgressBar != null
                || useNotShowToday != null
                || useImmersiveSticky != null
    }

    internal fun isSetWebConfig(): Boolean {
        return extraUserAgent != null
                || userData.isNotEmpty()
    }

    /**
     * Appends without a separator, so adding "A" then "B" yields "AB"; null is ignored.
     */
    fun addUserAgent(userAgent: String?): WebViewConfig {
        userAgent?.also { agent ->
            this.extraUserAgent?.also { current -> this.extraUserAgent = current + agent } ?: run { this.extraUserAgent = agent }
        }
        return this
    }

    fun addData(key: String, value: String): WebViewConfig {
        userData.put(key, value)
        return this
    }

    fun addData(data: HashMap<String, String>): WebViewConfig {
        data.forEach { (key, value) ->
            addData(key, value)
        }
        return this
    }

    /**
     * The session value is read when setByGMC2 runs, not now, and may be null; the callback
     * decides how to apply it.
     */
    fun byGMC2(gmc2Key: String, setConfigByGmc2Value: (WebViewConfig, String?) -> Unit): WebViewConfig {
        val runnable = Runnable {
            setConfigByGmc2Value(this, SessionImpl.getInstance().getUrl(gmc2Key))
        }
        setByGmc2RunnableList.add(runnable)
        return this
    }

    fun byGMC2Boolean(gmc2Key: String, setConfigByGmc2Boolean: (WebViewConfig, Boolean) -> Unit): WebViewConfig {
        val runnable = Runnable {
            val value = SessionImpl.getInstance().getUrl(gmc2Key)
            // Skips both a missing and an empty session value, leaving the field untouched.
            if (value?.isEmpty() != false) return@Runnable

            // Case-insensitive, so "TRUE" and "False" parse; anything else, such as "1" or "yes",
            // yields null and the callback is skipped.
            val b = if (value.equals("true", true)) true else if (value.equals("false", true)) false else null
            b ?: return@Runnable

            setConfigByGmc2Boolean(this, b)
        }
        setByGmc2RunnableList.add(runnable)

        return this
    }

    /**
     * JvmOverloads gives Java callers a no-argument form that reads the "strokeColor" key.
     */
    @JvmOverloads
    fun byGMC2StrokeColor(strokeColorKey: String = "strokeColor"): WebViewConfig = byGMC2(strokeColorKey, WebViewConfigByGMC2StrokeColorClosure)

    fun strokeColor(strokeColor: String?): WebViewConfig {
        setStrokeColor(strokeColor)
        return this
    }

    fun controllerBarConfig(controllerBarConfig: ControllerBarConfig?): WebViewConfig {
        controllerBarConfigValue = controllerBarConfig
        return this
    }

    /**
     * Null or empty clears the colour; an unparseable string is only logged and the previous value
     * stays.
     */
    internal fun setStrokeColor(strokeColor: String?) {
        if (strokeColor.isNullOrEmpty()) {
            strokeColorValue = null
            return
        }

        try {
            Color.parseColor(strokeColor)
            strokeColorValue = strokeColor
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "strokeColor is incorrect : $strokeColor")
        }
    }

    fun useTitleBar(useTitleBar: Boolean?): WebViewConfig {
        this.useTitleBar = useTitleBar
        return this
    }

    fun useControllerBar(useControllerBar: Boolean?): WebViewConfig {
        this.useControllerBar = useControllerBar
        return this
    }

    fun useDim(useDim: Boolean?): WebViewConfig {
        this.useDim = useDim
        return this
    }

    fun useFloatingBackButton(useFloatingBackButton: Boolean?): WebViewConfig {
        this.useFloatingBackButton = useFloatingBackButton
        return this
    }

    fun useProgressBar(useProgressBar: Boolean?): WebViewConfig {
        this.useProgressBar = useProgressBar
        return this
    }

    fun useNotShowToday(useNotShowToday: Boolean?): WebViewConfig {
        this.useNotShowToday = useNotShowToday
        return this
    }

    fun useImmersiveSticky(useImmersiveSticky: ImmersiveMode?): WebViewConfig {
        this.useImmersiveSticky = useImmersiveSticky
        return this
    }

    /**
     * Runs every queued setter in order, so a later one wins over an earlier one on the same
     * field, then clears the queue so a second call does nothing.
     */
    internal fun setByGMC2() {
        setByGmc2RunnableList.forEach {
            it.run()
        }
        setByGmc2RunnableList.clear()
    }

    /**
     * Snapshots the current state with defaults applied; later changes to this builder's scalar
     * fields do not reach the returned Value.
     */
    internal fun build(): WebViewConfig.Value {
        val config = WebViewConfig.Value(this)
        Log.d(TAG, config.toString())
        return config
    }

    /**
     * Round-trips through JSON, so the stroke colour is revalidated, queued byGMC2 setters are not
     * carried over, and the controller bar configuration is dropped unless useControllerBar is
     * true.
     */
    fun copy(): WebViewConfig = WebViewConfig().update(toJSONObject())

    fun toJSONObject(): JSONObject {
        val jsonObject = JSONObject()
        try {
            // Android's JSONObject.put removes the key for a null value, so unset fields are
            // absent from the result.
            jsonObject.put("useTitleBar", useTitleBar)
            jsonObject.put("strokeColor", strokeColor)
            jsonObject.put("useDim", useDim)
            jsonObject.put("useFloatingBackButton", useFloatingBackButton)
            jsonObject.put("useControllerBar", useControllerBar)
            jsonObject.put("controllerBarConfiguration", controllerBarConfig?.toJSONObject())
            jsonObject.put("useProgressBar", useProgressBar)
            jsonObject.put("useNotShowToday", useNotShowToday)
            jsonObject.put("useImmersiveSticky", useImmersiveSticky?.value)

            jsonObject.put("extraUserAgent", extraUserAgent)
            // userData is always written, as an empty object when there are no entries, which
            // merges nothing when read back.
            jsonObject.put("userData", JSONObject(userData as Map<*, *>))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return jsonObject
    }

    override fun toString(): String {
        return toJSONObject().toString()
    }

    /**
     * Result of build: every field starts at its default and is overwritten only by settings that
     * are non-null in the source config.
     */
    class Value(config: WebViewConfig) {
        companion object {
            const val DEFAULT_STROKE_COLOR = "#FFCC00"

            private val TAG = WebViewConfig.Value::class.java.name
        }

        private val jsonString: String
        var useTitleBar = true
            private set
        private var strokeColorValue = DEFAULT_STROKE_COLOR
        var useControllerBar = false
            private set
        var controllerBarConfig = ControllerBarConfig().build()
            private set
        var useDim = false
            private set
        var useFloatingBackButton = false
            private set
        var useProgressBar = true
            private set
        var useNotShowToday = false
            private set
        var useImmersiveSticky = ImmersiveMode.NONE
            private set

        var extraUserAgent: String? = null
            private set
        val userData: HashMap<String, String>

        init {
            jsonString = config.toString()

            // Shares the source config's map rather than copying it, so later addData calls on
            // that config show up here too.
            userData = config.userData

            config.useTitleBar?.also { useTitleBar = it }
            config.strokeColor?.also { strokeColorValue = it }
            config.useDim?.also { useDim = it }
            config.useFloatingBackButton?.also { useFloatingBackButton = it }
            config.useControllerBar?.also { useControllerBar = it }
            // The source getter is null unless useControllerBar is true, in which case the
            // all-true defaults built above are kept.
            config.controllerBarConfig?.build()?.also { controllerBarConfig = it }
            config.useProgressBar?.also { useProgressBar = it }
            config.useNotShowToday?.also { useNotShowToday = it }
            config.useImmersiveSticky?.also { useImmersiveSticky = it }

            config.extraUserAgent?.also { extraUserAgent = it }
        }

        val strokeColor: String get() = if (strokeColorValue.isEmpty()) DEFAULT_STROKE_COLOR else strokeColorValue

        /**
         * Returns the JSON captured at construction, reflecting the config as it was when built.
         */
        override fun toString(): String {
            return jsonString
        }
    }

    /**
     * Nested builder for the controller bar buttons, with the same null-means-unset rule and JSON
     * round-trip as the outer config.
     */
    class ControllerBarConfig {

        var useBack: Boolean? = null
            internal set
        var useForward: Boolean? = null
            internal set
        var useRefresh: Boolean? = null
            internal set
        var useBrowser: Boolean? = null
            internal set
        var useShare: Boolean? = null
            internal set

        /**
         * Each present key overwrites its flag; a non-boolean value unsets it, and a null object
         * changes nothing.
         */
        fun update(json: JSONObject?): ControllerBarConfig {
            json?.let {
                it.opt("useBack")?.also { value -> useBack(value as? Boolean) }
                it.opt("useForward")?.also { value -> useForward(value as? Boolean) }
                it.opt("useRefresh")?.also { value -> useRefresh(value as? Boolean) }
                it.opt("useBrowser")?.also { value -> useBrowser(value as? Boolean) }
                it.opt("useShare")?.also { value -> useShare(value as? Boolean) }
            }
            return this
        }

        internal fun build(): ControllerBarConfig.Value {
            return ControllerBarConfig.Value(this)
        }

        fun copy(): ControllerBarConfig = ControllerBarConfig().update(toJSONObject())

        fun useBack(useBack: Boolean?): ControllerBarConfig {
            this.useBack = useBack
            return this
        }

        fun useForward(useForward: Boolean?): ControllerBarConfig {
            this.useForward = useForward
            return this
        }

        fun useRefresh(useRefresh: Boolean?): ControllerBarConfig {
            this.useRefresh = useRefresh
            return this
        }

        fun useBrowser(useBrowser: Boolean?): ControllerBarConfig {
            this.useBrowser = useBrowser
            return this
        }

        fun useShare(useShare: Boolean?): ControllerBarConfig {
            this.useShare = useShare
            return this
        }

        fun toJSONObject(): JSONObject {
            val jsonObject = JSONObject()
            try {
                jsonObject.put("useBack", useBack)
                jsonObject.put("useForward", useForward)
                jsonObject.put("useRefresh", useRefresh)
                jsonObject.put("useBrowser", useBrowser)
                jsonObject.put("useShare", useShare)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return jsonObject
        }

        override fun toString(): String {
            return toJSONObject().toString()
        }


        /**
         * Every button defaults to shown, so only a non-null false in the source config hides it.
         */
        class Value(config: ControllerBarConfig) {

            private val jsonString: String = config.toString()
            var useBack = true
                private set
            var useForward = true
                private set
            var useRefresh = true
                private set
            var useBrowser = true
                private set
            var useShare = true
                private set

            init {
                config.useBack?.also { useBack = it }
                config.useForward?.also { useForward = it }
                config.useRefresh?.also { useRefresh = it }
                config.useBrowser?.also { useBrowser = it }
                config.useShare?.also { useShare = it }
            }

            override fun toString(): String {
                return jsonString
            }
        }
    }

    companion object {
        internal val TAG = WebViewConfig::class.java.name
    }
}
