package com.zalvovan.emailauth;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The email account of the player: its token and values, and the requests run on it by {@link Executor}.
 */
public class EmailAuthAPI {
    private final Context context;
    private final String clientId;
    private final EmailAuthToken token = new EmailAuthToken();
    private final Map<String, Object> values = new HashMap<String, Object>();

    public EmailAuthAPI(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;
    }

    public EmailAuthToken getToken() {
        return token;
    }

    public int execute(Request request) {
        return new Executor(request, this).execute();
    }

    public Map<String, Object> getValues(Set<String> keys) {
        Map<String, Object> result = new HashMap<String, Object>();
        synchronized (values) {
            for (String key : keys) {
                if (values.containsKey(key)) {
                    result.put(key, values.get(key));
                }
            }
        }
        return result;
    }

    public void setValues(Map<String, Object> newValues) {
        synchronized (values) {
            values.putAll(newValues);
        }
    }

    Context getContext() {
        return context;
    }

    String getClientId() {
        return clientId;
    }
}
