package net.zalvovan.m.billing.raven.network;

import com.zalvovan.core.ActivityManager;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.network.callback.OnRegistCallback;
import net.zalvovan.m.billing.raven.network.callback.OnSkuListCallback;
import net.zalvovan.m.billing.raven.network.callback.OnVerifyCallback;
import net.zalvovan.m.billing.raven.network.request.RegistRequest;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.refer.IAPConsts;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONObject;

/**
 * Proxy 서버(등록, 구매 확인)와 Sku 서버 요청<br>
 * Requests to the proxy server (regist, verify) and to the Sku server.
 */
public class Network {

    private PayEnvironment getEnvironment() {
        return new PayEnvironment.Builder().build(ActivityManager.getInstance().getApplicationContext());
    }

    public void sendRegist(TransactionData transactionData, OnRegistCallback callback) {
        RegistRequest request = new RegistRequest(getEnvironment().getProxyRegistUrl(), callback);
        request.setParameters(transactionData);
        request.send();
    }

    public void sendVerify(String applicationId, TransactionData transactionData, String data, final OnVerifyCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("storeType", transactionData.getStoreType());
        params.put("gameCode", transactionData.getGameCode());
        params.put("userType", transactionData.getPlatformCode());
        params.put("userKey", transactionData.getPlatformId());
        params.put("modeFlag", transactionData.getModeFlag());
        params.put(IAPConsts.KEY_APPID, applicationId);
        params.put(IAPConsts.KEY_RECEIPT, data);

        NetworkEnvironment environment = new NetworkEnvironment(getEnvironment().getProxyVerifyUrl(), "POST");
        new NetworkThread(environment, null, new NetworkCallback() {
            @Override
            public void onReceive(int code, String body) {
                int resultCode = code;
                if (code == 0) {
                    try {
                        resultCode = new JSONObject(body).optInt("resCode", -999);
                    } catch (Exception e) {
                        resultCode = -999;
                    }
                }
                callback.onVerify(resultCode, body);
            }
        }).start(params);
    }

    public void sendSkuList(String url, String json, final OnSkuListCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put(IAPConsts.PARAM_REQ_LIST, json);

        new NetworkThread(new NetworkEnvironment(url, "POST"), null, new NetworkCallback() {
            @Override
            public void onReceive(int code, String body) {
                callback.onSkuList(code, body);
            }
        }).start(params);
    }
}
