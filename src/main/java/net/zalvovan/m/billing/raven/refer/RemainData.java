/*
 * Collects the purchases still outstanding for one store from a list. The store type and
 * application ID are taken from the first purchase, with blank values replaced by "googleplay" and
 * the app package name. Only purchases whose store type matches the chosen one, case ignored, are
 * kept. A null or empty list leaves both strings empty and the list empty.
 */
package net.zalvovan.m.billing.raven.refer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;

public class RemainData {
    private String storeType = "";
    private String applicationId = "";
    private List<Purchase> remainData = new ArrayList();

    /**
     * For [googleplay, GOOGLEPLAY, onestore] the first two are kept.
     */
    private void filterPurchases(Context context, List<Purchase> purchases) {
        if((purchases != null) && (purchases.size() > 0)) {
            this.storeType = ((Purchase)purchases.get(0)).getStoreType();
            this.applicationId = ((Purchase)purchases.get(0)).getApplicationId();

            if((this.storeType == null) || (this.storeType.length() <= 0)) {
                this.storeType = "googleplay";
            }

            if((this.applicationId == null) || (this.applicationId.length() <= 0)) {
                this.applicationId = context.getPackageName();
            }

            for(int i = 0; i < purchases.size(); ++i) {
                if(((Purchase)purchases.get(i)).getStoreType().equalsIgnoreCase(this.storeType)) {
                    this.remainData.add(purchases.get(i));
                }
            }
        }
    }

    public RemainData(Context context, List<Purchase> purchases) {
        filterPurchases(context, purchases);
    }

    public String getApplicationId() {
        return this.applicationId;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<Purchase> getRemainData() {
        return this.remainData;
    }

    public String getStoreType() {
        return this.storeType;
    }
}
