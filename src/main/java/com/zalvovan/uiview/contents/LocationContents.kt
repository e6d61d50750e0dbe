package com.zalvovan.uiview.contents

internal abstract class LocationContents(val location: Int) : Contents()
