package net.zalvovan.m.billing.raven.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.Map;

import net.zalvovan.m.billing.raven.pay.WvHelperResponse;

/**
 * 결제 페이지를 여는 웹뷰: 페이지 로딩 상태를 리스너로 알리고, 페이지의 자바스크립트 함수를 호출한다.<br>
 * Web view of the payment page: reports the page's loading states to the listener and calls the page's
 * JavaScript functions.
 */
public class WvHelper extends WebView {
    private ProgressDialog progressDialog;

    public WvHelper(Activity activity) {
        super(activity);
    }

    /**
     * @param activity         호스트 액티비티<br>Host activity
     * @param listener         상태 리스너<br>State listener
     * @param showProgress     로딩 중 진행 대화상자 표시<br>Shows a progress dialog while a page loads
     * @param enableJavaScript 자바스크립트 사용<br>Enables JavaScript
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void init(Activity activity, final WvHelperListener listener, boolean showProgress, boolean enableJavaScript) {
        getSettings().setJavaScriptEnabled(enableJavaScript);
        getSettings().setDomStorageEnabled(true);
        if (showProgress) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Loading...");
        }
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                dismissDialog();
                listener.onPaymentFinish(new WvHelperResponse(0, "finish"), url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    dismissDialog();
                    listener.onPaymentError(new WvHelperResponse(error.getErrorCode(), String.valueOf(error.getDescription())),
                            request.getUrl().toString());
                }
            }
        });
        listener.onInitialize(new WvHelperResponse(0, "initialized"), null);
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void enableJavascriptInterface(Object bridge, String name) {
        addJavascriptInterface(bridge, name);
    }

    /**
     * 페이지의 자바스크립트 함수를 문자열 인자로 호출한다.<br>
     * Calls a JavaScript function of the page with string arguments.
     */
    public void execJavaScript(String function, String... args) {
        StringBuilder script = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            script.append(i == 0 ? "" : ",").append(JSONObject.quote(args[i]));
        }
        evaluateJavascript(script.append(')').toString(), null);
    }

    /**
     * 파라미터를 쿼리로 붙여 페이지를 연다.<br>
     * Opens the page with the parameters as its query.
     */
    public void purchaseWithGetData(String url, Map<String, String> params) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        loadUrl(builder.build().toString());
    }

    public void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
