package com.zalvovan.util;

/**
 * Empty abstract base class.
 */

public abstract class UtilityBase {
}
