/*
 * Function object that builds the lookup from each contents class to its Global entry, creating
 * each pair with Contents.getGlobalContentsPair. Every call returns a new HashMap with nine
 * entries, and a class not listed here has no entry.
 */
package com.zalvovan.uiview.contents

import kotlin.reflect.KClass

internal object GlobalContentsMap : () -> HashMap<KClass<*>, Contents.Global> {
    override fun invoke(): HashMap<KClass<*>, Contents.Global> {
        return hashMapOf<KClass<*>, Contents.Global>(
            Contents.getGlobalContentsPair(CommonWebView::class),
            Contents.getGlobalContentsPair(Notice::class),
            Contents.getGlobalContentsPair(GameGuide::class),
            Contents.getGlobalContentsPair(SelfCertification::class),
            Contents.getGlobalContentsPair(ChannelConnect::class),
            Contents.getGlobalContentsPair(Coupon::class),
            Contents.getGlobalContentsPair(CustomerSupport::class),
            Contents.getGlobalContentsPair(Forum::class),
            Contents.getGlobalContentsPair(Promotion::class)
        )
    }
}
