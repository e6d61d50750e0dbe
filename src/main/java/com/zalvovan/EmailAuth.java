/*
 * A static front door for email authentication. Each call looks up the channel registered in
 * ChannelManager under CHANNEL_NAME and checks its runtime type, EmailAuthImpl first and then
 * EmailAuthV2Impl. It then forwards the call to that class's getInstance() singleton, not to the
 * object it looked up. So the channel must be registered before any call does real work. When the
 * channel is absent or of some other type, each method logs an error and returns a fallback
 * instead of throwing: -1, a new empty token, or a new empty map. The class also holds the int and
 * string constants that callers use for mail types, statuses, results and request codes.
 */
package com.zalvovan;

import com.zalvovan.core.ChannelManager;
import com.zalvovan.emailauth.EmailAuthImpl;
import com.zalvovan.emailauth.EmailAuthToken;
import com.zalvovan.emailauth.EmailAuthV2Impl;
import com.zalvovan.emailauth.Request;
import com.zalvovan.plugin.IChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EmailAuth {
  private final static String TAG = EmailAuth.class.getName();

  // MailType
  public static final int MAIL_TYPE_REGISTRATION = 1;
  public static final int MAIL_TYPE_MODIFICATION = 2;

  // Status
  public static final String NONE = "NONE";
  public static final String WAIT = "WAIT";
  public static final String DONE = "DONE";
  public static final String EXPIRED = "EXPIRED";

  // Result
  public static final int SUCCESS = 0;
  public static final int CANCELED = 4;

  // Constants
  public static final int AUTHENTICATE = 21;
  public static final int ACCOUNT_SETTING = 22;
  public static final int SET_RECOVERY_EMAIL = 23;
  @Deprecated
  public static final int GET_PROFILE = 15;
  @Deprecated
  public static final int REFRESH_ACCESS_TOKEN = 16;
  @Deprecated
  public static final int SIGN_UP = 17;

  // Deprecated Constants
  @Deprecated
  public static final int GET_USER = 11;
  @Deprecated
  public static final int SIGN_IN = 12;
  @Deprecated
  public static final int SEND_PASSWORD_CHANGE_EMAIL = 13;
  @Deprecated
  public static final int GET_EMAIL_STATUS = 14;

  /**
   * Every lookup in this class uses this name, so an implementation has to be registered under
   * exactly this string to be found.
   */
  public static final String CHANNEL_NAME = "EmailAuth";


  /**
   * Executes an email request.
   *
   * @param request the request to execute
   * @return the result of the request, or -1 if EmailAuth is not initialized
   */
  public static int execute(Request request) {
    Log.APICalled("int EmailAuth.execute()", "");

    IChannel channel = ChannelManager.getInstance().getChannel(CHANNEL_NAME);
    if (channel != null) {
      // Only these two types are recognised. Any other IChannel registered under the name falls
      // through to the error path below.
      if (channel instanceof EmailAuthImpl) {
        return EmailAuthImpl.getInstance().execute(request);
      } else if (channel instanceof EmailAuthV2Impl) {
        return EmailAuthV2Impl.getInstance().execute(request);
      }
    }

    // This is reached both when no channel is registered and when the registered one has an
    // unrecognised type, and both cases return -1.
    Log.e(TAG, "execute: EmailAuth is not initialized");
    return -1;
  }

  /**
   * Gets the token.
   *
   * @return the latest token
   */
  public static EmailAuthToken getToken() {
    Log.APICalled("EmailAuthToken EmailAuth.getToken()", "");

    IChannel channel = ChannelManager.getInstance().getChannel(CHANNEL_NAME);
    if (channel == null) {
      Log.e(TAG, "execute: EmailAuth is not initialized");
      // The caller gets a new empty token instead of null, so it can read the result without a
      // null check.
      return new EmailAuthToken();
    }

    if (channel instanceof EmailAuthImpl) {
      return EmailAuthImpl.getInstance().getToken();
    } else if (channel instanceof EmailAuthV2Impl) {
      return EmailAuthV2Impl.getInstance().getToken();
    }

    // A registered channel of an unrecognised type gets the same empty-token fallback as a missing
    // one.
    Log.e(TAG, "execute: EmailAuth is not initialized");
    return new EmailAuthToken();
  }

  /**
   * Forwards the requested key set unchanged to the matching implementation, which decides what
   * each key maps to.
   */
  public static Map<String, Object> getValues(final Set<String> keys) {
    Log.APICalled("Map<String, Object> EmailAuth.getValues()", "");

    IChannel channel = ChannelManager.getInstance().getChannel(CHANNEL_NAME);
    if (channel == null) {
      Log.e(TAG, "getValues: EmailAuth is not initialized");
      return new HashMap<>();
    }

    if (channel instanceof EmailAuthImpl) {
      return EmailAuthImpl.getInstance().getValues(keys);
    } else if (channel instanceof EmailAuthV2Impl) {
      return EmailAuthV2Impl.getInstance().getValues(keys);
    }

    Log.e(TAG, "getValues: EmailAuth is not initialized");
    // The fallback is a new mutable HashMap each time, so callers may change it without touching
    // shared state.
    return new HashMap<>();
  }
}
