/*
 * A request plugin type that combines session and application callbacks and adds no members of its
 * own.
 */
package com.zalvovan.plugin;

import com.zalvovan.core.ApplicationCallback;
import com.zalvovan.core.SessionCallback;

public interface IRequest extends SessionCallback, ApplicationCallback {
}
