/*
 * Shows a themed, title-less dialog that displays a recovery email address and reports the user's
 * choice to an Executor.EmailAuthViewListener. The layout, views and background are looked up by
 * resource name through Utils at runtime. Back, the close button and the confirm button each send
 * one Response to the listener and then close the dialog. The host activity's system UI visibility
 * flags are copied onto the dialog window so that the dialog's bars match the activity's.
 */
package com.zalvovan.emailauth.uiview;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.emailauth.Executor;
import com.zalvovan.emailauth.Response;
import com.zalvovan.util.Utils;

public class RecoveryEmailDialog extends Dialog {
    private static final String TAG = RecoveryEmailDialog.class.getName();
    private Activity activity;
    private String emailAddress;
    private Executor.EmailAuthViewListener listener;
    /**
     * Snapshot of the activity decor view's system UI flags, taken at construction and reapplied
     * whenever the dialog gains focus.
     */
    private int systemUiVisibility;

    public RecoveryEmailDialog(Activity activity, int theme, String address, Executor.EmailAuthViewListener callback) {
        super(activity, theme);
        this.activity = activity;
        this.emailAddress = address;
        this.listener = callback;

        Window window = getWindow();
        if (window != null) {
            // Android requires requestFeature to be called before content is set, and the content
            // is only set later in onCreate.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            int id = Utils.getDrawableId(activity.getApplicationContext(), "nm_email_auth_background_color");
            window.setBackgroundDrawableResource(id);
            // Keeps the window from resizing or panning when the soft keyboard appears.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        window.getDecorView().setSystemUiVisibility(systemUiVisibility);
    }

    @Override
    public void onBackPressed() {
        // Back counts as a cancel, so the listener receives resultCode -1 before the default back
        // handling dismisses the dialog.
        Response resp = new Response();
        resp.resultCode = -1;
        resp.resultMessage = "user cancel";

        if (listener != null) listener.onResult(resp);

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int id = Utils.getLayoutId(activity.getApplicationContext(), "nm_email_auth_recovery_view");
        setContentView(id);

        // Each view looked up below is optional. If the layout lacks it, a warning is logged and
        // its handler or text is simply not set.
        Button close = (Button) findViewById(Utils.getViewId(getContext(), "nm_email_auth_recovery_close"));
        if (close == null){
            Log.w(TAG, "nm_email_auth_recovery_close is not found. nm_email_auth_recovery_view.xml is modified?");
        } else {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Response resp = new Response();
                    resp.resultCode = -1;
                    resp.resultMessage = "user cancel";

                    if (listener != null) listener.onResult(resp);

                    dismiss();
                }
            });
        }

        Button confirm = (Button) findViewById(Utils.getViewId(getContext(), "nm_email_auth_recovery_confirm"));
        if (confirm == null) {
            Log.w(TAG, "nm_email_auth_recovery_confirm is not found. nm_email_auth_recovery_view.xml is modified?");
        } else {
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Response resp = new Response();
                    // resultCode 0 with "show" marks confirmation, as distinct from the -1 used on
                    // both cancel paths.
                    resp.resultCode = 0;
                    resp.resultMessage = "show";

                    if (listener != null) listener.onResult(resp);

                    dismiss();
                }
            });
        }

        TextView emailAddressView = (TextView) findViewById(Utils.getViewId(getContext(), "nm_email_auth_recovery_email_address"));
        if (emailAddressView == null) {
            Log.w(TAG, "nm_email_auth_recovery_email_address is not found. nm_email_auth_recovery_view.xml is modified?");
        } else {
            // A null or empty address leaves whatever text the layout defines.
            if (!TextUtils.isEmpty(emailAddress)) {
                emailAddressView.setText(emailAddress);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean bFocus) {
        super.onWindowFocusChanged(bFocus);
        // Only focus gains reapply the saved flags, and losing focus leaves the window unchanged.
        if(bFocus) {
            // Re-apply the activity's system UI visibility to the dialog window
            Window dialogWindow = getWindow();
            if (dialogWindow != null){
                View decorView = dialogWindow.getDecorView();
                if (decorView != null){
                    decorView.setSystemUiVisibility(systemUiVisibility);
                }
            }
        }
    }
}
