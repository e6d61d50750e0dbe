/*
 * Mutable holder pairing an integer action code, named parameters and an optional callback,
 * initially null.
 */
package com.zalvovan.emailauth;

import java.util.HashMap;
import java.util.Map;

public class Request {
    public int action = 0;
    public Map<String, Object> params = new HashMap<String, Object>();
    public com.zalvovan.emailauth.Callback callback = null;
}
