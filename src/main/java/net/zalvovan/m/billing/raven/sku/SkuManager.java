package net.zalvovan.m.billing.raven.sku;

import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.core.ConfigurationImpl;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.internal.CacheManager;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.network.callback.OnSkuListCallback;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.SkuData;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Sku 서버에서 상품 목록을 받아 {@link IAPSku} 목록으로 전달하고, 마지막 목록을 캐시한다.<br>
 * Fetches the product list from the Sku server, hands it on as {@link IAPSku}s and caches the last list.
 */
public class SkuManager {
    private final Context context;

    public SkuManager(Context context) {
        this.context = context;
    }

    public void querySkuList(final SkuData skuData, final OnSkuListener listener) {
        SkuEnvironment environment = SkuEnvironment.getInstance(context);
        if (environment.isError()) {
            listener.onSkuList(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(),
                    IAPResult.IAPResponse.INITIALIZE_FAIL.getMessage() + " - Sku environment is unknown."), null);
            return;
        }

        new Network().sendSkuList(environment.getSkuListUrl(), skuData.toJSONString(), new OnSkuListCallback() {
            @Override
            public void onSkuList(int responseCode, String response) {
                Log.d("SkuManager", "skuList response : " + responseCode + ", " + response);
                List<IAPSku> skus = null;
                if (responseCode == 0) {
                    try {
                        JSONArray array = new JSONArray(response);
                        skus = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            skus.add(new IAPSku(array.getJSONObject(i)));
                        }
                    } catch (JSONException e) {
                        skus = null;
                    }
                }
                if (skus == null) {
                    IAPResult.IAPResponse error = IAPResult.IAPResponse.EXCEPTION_OCCURE;
                    listener.onSkuList(new IAPResult(error.getResponse(), responseCode, error.getMessage() + " - Sku list is not received."), null);
                    return;
                }
                CacheManager.saveSkuList(context, ConfigurationImpl.getInstance().getZone(), skuData.getStoreType(), "ALL", response, 0L);
                listener.onSkuList(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), skus);
            }
        });
    }
}
