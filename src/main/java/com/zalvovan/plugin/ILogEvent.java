package com.zalvovan.plugin;

import java.util.Map;

/**
 * The listener used to get the log.
 *
 */
public interface ILogEvent {
    /**
     * The callback performed when the log occurs.
     *
     * @param priority An integer value indicating the priority of the current log
     * @param kitType  An integer value indicating the {@code KitType}
     * @param params   A {@code Map} that contains the event information.
     */
    void onLog(int priority, int kitType, Map<String, Object> params);
}
