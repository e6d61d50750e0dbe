/*
 * Builds the label map for log records from optional params, adding kit name and version labels
 * where params lack them, and hands it out as a copy or as JSON.
 */
package com.zalvovan.logger

import org.json.JSONObject

class LogContext(
    private val kitName: String,
    private val kitVersion: String,
    private val params: HashMap<String, Any>?
) : LogContextInterface {

    val p: HashMap<String, Any>

    init {
        var tmpContext: MutableMap<String, Any>
        if (params == null) {
            tmpContext = HashMap()
        } else {
            tmpContext = params.toMutableMap()
        }
        // The Elvis operator keeps a value already present in params, so a supplied labels.kit
        // wins over kitName.
        tmpContext[LogConst.CONTEXT_KIT] = tmpContext[LogConst.CONTEXT_KIT] ?: kitName
        tmpContext[LogConst.CONTEXT_KITVERSION] = tmpContext[LogConst.CONTEXT_KITVERSION] ?: kitVersion
        this.p = HashMap(tmpContext)
    }

    /**
     * Passes an empty map, so init already stores the arguments; these two lines set the same
     * values again.
     */
    constructor(kitName: String, kitVersion: String) : this(kitName, kitVersion, HashMap<String, Any>()) {
        this.p[LogConst.CONTEXT_KIT] = kitName
        this.p[LogConst.CONTEXT_KITVERSION] = kitVersion
    }

    override fun kitName(): String {
        return kitName
    }

    override fun kitVersion(): String {
        return kitVersion
    }

    /**
     * A fresh copy, so caller edits never reach p.
     */
    public fun make(): Map<String, Any> {
        return p.toMutableMap()
    }

    override fun toString(): String {
        return JSONObject(p).toString()
    }
}
