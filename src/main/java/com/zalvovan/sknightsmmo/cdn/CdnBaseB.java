/*
 * Empty abstract base class that declares no members or behavior.
 */
package com.zalvovan.sknightsmmo.cdn;

abstract public class CdnBaseB
{
}
