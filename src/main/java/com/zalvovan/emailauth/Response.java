/*
 * Mutable result holder whose code stays -1 and message "unknown" until a caller overwrites them.
 */
package com.zalvovan.emailauth;

import java.util.HashMap;
import java.util.Map;

public class Response {
    public int resultCode = -1;
    public String resultMessage = "unknown";
    public Map<String, Object> resultData = new HashMap<String, Object>();
}
