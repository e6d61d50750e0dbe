/*
 * Base for contents that carry an integer location fixed at construction.
 */
package com.zalvovan.uiview.contents

abstract class LocationContents(val location: Int) : Contents()
