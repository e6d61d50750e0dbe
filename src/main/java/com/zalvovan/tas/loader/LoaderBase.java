/*
 * Empty abstract base with no members and no behaviour of its own.
 */
package com.zalvovan.tas.loader;

public abstract class LoaderBase {
}
