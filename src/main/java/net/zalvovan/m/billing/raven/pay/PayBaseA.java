/*
 * Empty abstract base type in the pay package, with no members.
 */
package net.zalvovan.m.billing.raven.pay;

public abstract class PayBaseA {
}
