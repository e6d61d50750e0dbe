package net.zalvovan.m.billing.raven.pay.proxy;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.core.SessionImpl;

import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.pay.PayView;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.TransactionData;

public class FraudProxy {

    /**
     * 플롯 구매 및 환불때 필요 필수 정보 체크
     *
     * @param transactionData 결제정보
     * @return 정상적인 데이터면 true 그렇지 않으면 false
     */
    private boolean hasRequiredFields(TransactionData transactionData) {

        boolean hasRequired = (transactionData != null &&
                !TextUtils.isEmpty(transactionData.getGameCode())
                && !TextUtils.isEmpty(transactionData.getPlatformId())
                && !TextUtils.isEmpty(transactionData.getPlatformCode())
                && !TextUtils.isEmpty(transactionData.getStoreType()));

        return hasRequired;
    }

    /**
     * 환경 설정 객체를 생성한다.
     * 호출 할 때 마다 환경 설정 정보를 새로 얻어온다.
     *
     * @param context
     * @return 결제 환경 설정
     */
    private PayEnvironment createPayEnvironment(Context context) {

        //Session 정보를 이용해 Fraud FrontEnd Server 주소를 얻어온다.
        String frontEndHost = SessionImpl.getInstance().getUrl("fraudFrontUrl");

        PayEnvironment payEnvironment = new PayEnvironment.Builder()
                .setFrontUrl(frontEndHost)
                .build(context);

        return payEnvironment;
    }

    public static FraudProxy newInstance() {
        FraudProxy instance = new FraudProxy();
        return instance;
    }


    /**
     * 인앱 플롯 구매시 결제창을 화면에 띄워주고 결제결과를 콜백으로 통보한다.
     *
     * @param transactionData 결제정보
     * @param fraudListener   결제창 콜백
     */
    public void launchFraudView(final Activity activity, TransactionData transactionData,
                                final OnFraudListener fraudListener) {
        if (hasRequiredFields(transactionData) == false) {
            if (fraudListener != null) {
                fraudListener.onFraud(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE));
            }
            return;
        }

        transactionData.setModeFlag(ProxyConstants.MODE_FLAG__FRAUD);
        final char CALLBACK_TID_PREFIX = ProxyConstants.PAY_TID_PREFIX__REFUND;

        PayView.startSelfPay(activity, createPayEnvironment(activity), transactionData, CALLBACK_TID_PREFIX, new OnPayCallback() {
            @Override
            public void onPay(IAPResult iapResult, int provideType, String tid) {
                if (fraudListener != null) {
                    fraudListener.onFraud(iapResult);
                }
            }
        });
    }
}
