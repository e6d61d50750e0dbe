/*
 * Runs an in-app purchase as a separate Activity that hosts a web page. startSelfPay checks the
 * transaction, stores the caller's callback in a static map under a generated id, and starts this
 * Activity with the transaction JSON, environment, id, remain flag and the host window's bar and
 * cutout settings. onCreate reads those extras, sets up the web helper and window, runs the remain
 * flow and then loads the purchase page. The page drives the rest through the "IAP" JavaScript
 * bridge: it can request a payment, close the view or close the app.
 */
package net.zalvovan.m.billing.raven.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.epicgames.ue4.DisplayCutoutHelper;
import com.zalvovan.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.helper.WvHelper;
import net.zalvovan.m.billing.raven.helper.WvHelperListener;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.TransactionData;

public class PayView extends Activity {
    private WvHelper webHelper;
    private TransactionData transactionData;
    private PayTransaction payTransaction;
    private PayEnvironment environment;
    /**
     * Passed to both startRemainFlow and startPayFlow; it stays '0' when the "remain" extra is
     * missing.
     */
    private char remainFlag = '0';
    /**
     * Key into callbacks. It stays 0 if readExtras fails before reading "id", so
     * finishWithResponse then looks up key 0.
     */
    private long transactionId = 0;

    /**
     * Static, so every PayView shares it. startSelfPay puts an entry here and only
     * finishWithResponse removes one. Paths that end some other way, such as closeApp2 or invalid
     * parameters in startSelfPay, leave their entry in place.
     */
    private static Map callbacks = new HashMap();
    /**
     * The activity from the latest startSelfPay call; closeApp2 finishes it.
     */
    private static Activity hostActivity = null;

    /**
     * Makes onPaymentFinish attach the web view only once, even if that callback fires more than
     * once.
     */
    private boolean contentAdded = false;
    /**
     * Set only by finishWithResponse. onDestroy reads it to decide whether to exit the process.
     */
    private boolean finished = false;

    /**
     * Copied from the host window's extras: this int is used below Android R, and the two flags
     * below it on R and above. When the extras are missing they default to 0 and false, so on R
     * and above both bars get hidden.
     */
    private int systemUiVisibility = 0;
    private boolean statusBarVisible = false;
    private boolean navigationBarVisible = false;

    /**
     * Fills the transaction fields from the launch extras. It returns false when "tdata" is
     * missing or empty, when "env" is missing, or when anything throws, such as parsing the JSON.
     * Fields set before the failure point keep their values.
     */
    private boolean readExtras(Bundle bundle) {
        try {
            String data = bundle.getString("tdata");
            if (data == null || data.length() <= 0)
                return false;
            transactionData = TransactionData.getObject(data);

            environment = (PayEnvironment) bundle.getSerializable("env");
            if (environment == null) return false;

            // remain flag
            remainFlag = bundle.getChar("remain", '0');

            // get transaction id
            transactionId = bundle.getLong("id");

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds the result message from the response code and calls the stored callback with a null
     * JSON argument. It then removes the entry so the caller is notified at most once. finished is
     * set before finish() so that onDestroy sees it.
     */
    private void finishWithResponse(int response) {
        if (callbacks.get(transactionId) != null) {
            IAPResult result = new IAPResult(response, IAPResult.IAPResponse.getMessage(response));
            ((OnPayCallback) callbacks.get(transactionId)).onPay(result, result.getResponse(), null);
            callbacks.remove(transactionId);
        }

        finished = true;

        PayView.this.finish();
    }

    /**
     * Finishes this activity and the host, opens the home screen in a new task, and then kills the
     * process from a background thread after 300 ms. The registered callback is never called on
     * this path.
     */
    private void closeApp2() {
        finish();

        if (hostActivity != null) {
            Log.d("PayView", "Finish App... " + hostActivity);
            hostActivity.finish();
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        t.start();
    }

    /**
     * Only on API 33 and above; onBackPressed covers older versions. Both paths end in
     * handleBackPress.
     */
    private void registerBackCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().
                    registerOnBackInvokedCallback(
                            OnBackInvokedDispatcher.PRIORITY_OVERLAY,
                            new OnBackInvokedCallback() {
                                @Override
                                public void onBackInvoked() {
                                    Log.d("PayView", "onBackInvoked");
                                    handleBackPress();
                                }
                            });
        }
    }

    /**
     * The first payment step after setup. Its result is only logged, and the purchase page opens
     * whatever the outcome.
     */
    private void runRemainFlow() {
        payTransaction.startRemainFlow(PayView.this, transactionData, remainFlag, new OnPayCallback() {
            @Override
            public void onPay(IAPResult result, int originalResponse, String jsonData) {
                Log.d("PayView", "remain : " + result.getMessage());
                openPurchasePage();
            }
        });
    }

    /**
     * Sends the transaction identity and UI hints to the front URL. languageCd is
     * Locale.toString(), for example "en_US". Orientation is "L" only for exactly
     * SCREEN_ORIENTATION_LANDSCAPE; sensor-landscape or an unspecified orientation gives "P".
     */
    private void openPurchasePage() {
        HashMap<String, String> params = new HashMap<>();
        params.put("gameCd", transactionData.getGameCode());
        params.put("userAccount", transactionData.getPlatformId());
        params.put("storeType", transactionData.getStoreType());
        params.put("osCd", "AOS");
        params.put("languageCd", Locale.getDefault().toString());
        params.put("orientaion", (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) ? "L" : "P");

        webHelper.purchaseWithGetData(environment.getFrontUrl(), params);
    }

    /**
     * When the environment is not closable, the back gesture is ignored entirely. Otherwise the
     * caller receives PURCHASE_CANCELD.
     */
    private void handleBackPress() {
        if (!environment.isClosable()) {
            Log.d("PayView", "enviroment not closable");
            return;
        }

        finishWithResponse(IAPResult.IAPResponse.PURCHASE_CANCELD.getResponse());
    }

    /**
     * Creates payTransaction, which runRemainFlow and startPay depend on, so this must run first.
     * Registering the bridge as "IAP" exposes the PaymentBridge methods to page scripts. The
     * window copies the host's bar visibility and, on P and above, its cutout mode. The content
     * starts as an empty layout; onPaymentFinish adds the web view later.
     */
    private void setupWebView(int layoutInDisplayCutoutMode) {
        try {
            payTransaction = PayTransaction.newInstance();

            webHelper = new WvHelper(this);
            PaymentBridge javascriptBridge = new PaymentBridge(PayView.this);
            HelperListener helperListener = new HelperListener();
            webHelper.init(this, helperListener, false, true);
            webHelper.enableJavascriptInterface(javascriptBridge, "IAP");

            Window window = getWindow();
            if (window != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    window.getDecorView().setSystemUiVisibility(systemUiVisibility);
                } else {
                    // full screen
                    window.setDecorFitsSystemWindows(false);
                    final WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
                    if (controller != null) {
                        if (statusBarVisible) {
                            controller.show(WindowInsets.Type.statusBars());
                        } else {
                            controller.hide(WindowInsets.Type.statusBars());
                        }
                        if (navigationBarVisible) {
                            controller.show(WindowInsets.Type.navigationBars());
                        } else {
                            controller.hide(WindowInsets.Type.navigationBars());
                        }
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    DisplayCutoutHelper.setCutoutMode(params, layoutInDisplayCutoutMode);
                    window.setAttributes(params);
                }
            }

            LinearLayout v = new LinearLayout(PayView.this);
            v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setContentView(v);
        } catch (Exception e) {
            e.printStackTrace();

            finishWithResponse(IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse());
        }
    }

    /**
     * Stores fraudTid in the transaction params so notifyPayResult can send it back to the page.
     * The result maps to a status string for the page: success gives "SDK.PS", pending "SDK.PP", a
     * verify error "SDK.PF_01", and anything else "SDK.PF".
     */
    private void startPay(String gmProductId, String fraudTid) {
        transactionData.addParam("fraudTid", fraudTid);
        transactionData.setItemId(gmProductId);

        payTransaction.startPayFlow(PayView.this, transactionData, remainFlag, new OnPayCallback() {
            @Override
            public void onPay(IAPResult result, int originalResponse, String jsonData) {
                Log.d("PayView", "pay : " + result.getMessage());
                String status = "SDK.PF";
                if (result.isSuccess()) {
                    status = "SDK.PS";
                } else if (result.getResponse() == IAPResult.IAPResponse.RESPONSE_PENDING.getResponse()) {
                    status = "SDK.PP";
                } else if (result.getResponse() == IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse()) {
                    status = "SDK.PF_01";
                }

                notifyPayResult(status);
            }
        });
    }

    /**
     * Calls the page function responsePay(status, fraudTid), sending "" when no fraudTid was
     * stored. An exception is only logged, so the page gets no notice and the activity stays open.
     */
    private void notifyPayResult(String status) {
        try {
            String fraudTid = transactionData.getParam("fraudTid");
            webHelper.execJavaScript("responsePay", status, (fraudTid == null) ? "" : fraudTid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * WebView runs JavaScript interface methods off the UI thread, so each method posts its work
     * to this handler. The handler is built on the constructor thread's looper, falling back to
     * the main looper when that thread has none.
     */
    public class PaymentBridge {
        private Context context;
        private final Handler handler;

        PaymentBridge(Context context) {
            this.context = context;
            this.handler = new Handler(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
        }

        @JavascriptInterface
        public void closeApp() {
            handler.post(new Runnable() {
                public void run() {
                    Log.d("PayView", "closeApp form javascript");
                    closeApp2();
                }
            });
        }

        @JavascriptInterface
        public void closeView() {
            handler.post(new Runnable() {
                public void run() {
                    Log.d("PayView", "closeView form javascript");
                    finishWithResponse(IAPResult.IAPResponse.RESPONSE_OK.getResponse());
                }
            });
        }

        @JavascriptInterface
        public void requestPay(final String gmProductId, final String fraudTid) {
            handler.post(new Runnable() {
                public void run() {
                    startPay(gmProductId, fraudTid);
                }
            });
        }
    }

    /**
     * Re-applies the host's bar settings each time the window regains focus, using the same
     * version split as setupWebView.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            Window window = getWindow();
            if (window == null) return;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                window.getDecorView().setSystemUiVisibility(systemUiVisibility);
            } else {
                window.setDecorFitsSystemWindows(false);
                final WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
                if (controller != null) {
                    if (statusBarVisible) {
                        controller.show(WindowInsets.Type.statusBars());
                    } else {
                        controller.hide(WindowInsets.Type.statusBars());
                    }
                    if (navigationBarVisible) {
                        controller.show(WindowInsets.Type.navigationBars());
                    } else {
                        controller.hide(WindowInsets.Type.navigationBars());
                    }
                }
            }
        }
    }

    /**
     * onPaymentFinish attaches the web view the first time it fires. onPaymentError ends the
     * screen with EXCEPTION_OCCURE. The other two callbacks only log or do nothing.
     */
    private class HelperListener implements WvHelperListener {
        @Override
        public void onInitialize(WvHelperResponse response, String progressID) {
            Log.d("PayView", "Payment init " + response.getResponse() + "|" + response.getMessage());
        }

        @Override
        public void onPaymentFinish(WvHelperResponse response, String progerssID) {
            Log.d("PayView", "Payment finish : " + progerssID);

            if (contentAdded == false) {
                addContentView(webHelper, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                contentAdded = true;
            }
        }

        @Override
        public void onPaymentError(WvHelperResponse response, String progressID) {
            Log.d("PayView", "Payment Error " + response.getResponse() + "|" + response.getMessage());
            finishWithResponse(IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse());
        }

        @Override
        public void onPaymentComplete(WvHelperResponse response, String progressID) {
        }
    }

    /**
     * The callback is stored before validation, so a null listener is stored too;
     * finishWithResponse skips a null entry. If any of the four identity fields is empty,
     * PARAMETER_INVALIDATE is delivered synchronously and nothing is launched. Any exception while
     * building or starting the intent gives INITIALIZE_FAIL. Each call replaces hostActivity.
     */
    public static void startSelfPay(Activity currentActivity, PayEnvironment environment, TransactionData transactionData,
                                    char continueYN, OnPayCallback listener) {
        // get transaction id to map to callback
        long tid = Utility.generateTransactionId(9);

        callbacks.put(tid, listener);

        hostActivity = currentActivity;

        try {
            if (TextUtils.isEmpty(transactionData.getStoreType()) || TextUtils.isEmpty(transactionData.getGameCode())
                    || TextUtils.isEmpty(transactionData.getPlatformId()) || TextUtils.isEmpty(transactionData.getPlatformCode())
            ) {
                if (listener != null) {
                    IAPResult.IAPResponse response = IAPResult.IAPResponse.PARAMETER_INVALIDATE;
                    IAPResult result = new IAPResult(response);
                    listener.onPay(result, response.getResponse(), null);
                    Log.d("PayView", "transactionData parameter error.");
                }

                return;
            }

            Intent intent = new Intent(currentActivity, PayView.class);

            intent.putExtra("tdata", transactionData.toJSONString());
            intent.putExtra("env", environment);
            intent.putExtra("id", tid);
            intent.putExtra("remain", continueYN);

            // Below R the raw visibility int is passed; on R and above, per-bar booleans read from
            // the root insets are passed instead. The cutout mode is added only on P and above.
            Window window = currentActivity.getWindow();
            if (window != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    intent.putExtra("systemUiVisibility", window.getDecorView().getSystemUiVisibility());
                } else {
                    intent.putExtra("statusBar", window.getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
                    intent.putExtra("navigationBar", window.getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.navigationBars()));
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    intent.putExtra("cutout", window.getAttributes().layoutInDisplayCutoutMode);
                }
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            currentActivity.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();

            if (listener != null) {
                IAPResult.IAPResponse response = IAPResult.IAPResponse.INITIALIZE_FAIL;
                IAPResult result = new IAPResult(response);
                listener.onPay(result, response.getResponse(), null);
            }
        }
    }

    /**
     * The back path for versions below API 33. On newer versions the callback from
     * registerBackCallback handles back.
     */
    @Override
    public void onBackPressed() {
        Log.d("PayView", "onBackPressed");

        handleBackPress();
    }

    /**
     * Dismisses the helper's dialog and releases the transaction. When the environment is not
     * closable and the activity is destroyed without finishWithResponse, for example after
     * closeApp2, the whole process exits.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (webHelper != null) {
            webHelper.dismissDialog();
        }

        if (payTransaction != null) {
            payTransaction.finalize();
            payTransaction = null;
        }

        if (environment != null && environment.isClosable() == false) {
            if (finished == false) {
                System.exit(0);
            }
        }
    }

    /**
     * The order matters. readExtras sets environment, which the back handler reads. The bar fields
     * must be set before setupWebView applies them, and setupWebView creates the payTransaction
     * that runRemainFlow uses. Missing or bad extras end the screen with PARAMETER_INVALIDATE.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("PayView", "PayView onCreate");
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null && readExtras(bundle)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerBackCallback();
            }

            systemUiVisibility = bundle.getInt("systemUiVisibility");
            statusBarVisible = bundle.getBoolean("statusBar");
            navigationBarVisible = bundle.getBoolean("navigationBar");

            setupWebView(bundle.getInt("cutout"));

            runRemainFlow();
        } else {
            finishWithResponse(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse());
        }
    }
}
