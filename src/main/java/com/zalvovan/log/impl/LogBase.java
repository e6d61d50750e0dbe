/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.zalvovan.log.impl;

public abstract class LogBase {}
