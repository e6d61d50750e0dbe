/*
 * Builds a consent dialog over the given activity. onCreate inflates the layout, and adjustLayout
 * wires up a select-all row; terms, personal, LBS and push checkboxes; detail buttons that open
 * each URL in a web view; and an agree button. Every checkbox change runs checkAllSelected to keep
 * the select-all row in step, and the terms, personal and LBS boxes also run
 * checkAgreeButtonEnable to gate the agree button. The session values tosSubTitle and integrateLBS
 * are read again on each use and decide whether the subtitle and LBS row are shown and whether the
 * LBS box counts. Pressing agree stores the agreement, records the LBS and push choices, sends a
 * log event, sets isAgree and dismisses.
 */
package com.zalvovan.uiview.tos;

import a.e.b.i;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalvovan.Log;
import com.zalvovan.Push;
import com.zalvovan.Session;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.push.impl.PushDataManager;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.uiview.CommonWebView;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class TermsOfServiceKrDialog extends Dialog {
    private final Activity activity;
    private final String termsUrl;
    private final String personalUrl;
    private final String lbsUrl;
    /**
     * Becomes true only from the agree button, and is set before dismiss(), so anything that reads
     * it while the dialog is being dismissed already sees true.
     */
    private boolean isAgree;

    /**
     * requestFeature has to come before any content is set on the window, and setContentView only
     * runs later from onCreate through adjustLayout, so the no-title request made here takes
     * effect.
     */
    public TermsOfServiceKrDialog(Activity activity, String termsUrl, String personalUrl, String lbsUrl, int themeResId) {
        super(activity, themeResId);
        i.b(activity, "activity");
        i.b(termsUrl, "termsUrl");
        i.b(personalUrl, "personalUrl");
        i.b(lbsUrl, "lbsUrl");
        this.activity = activity;
        this.termsUrl = termsUrl;
        this.personalUrl = personalUrl;
        this.lbsUrl = lbsUrl;
        Window window = getWindow();
        if (window != null) {
            // Window.FEATURE_NO_TITLE
            window.requestFeature(1);
        }
        Window window2 = getWindow();
        if (window2 != null) {
            // The window background is replaced by a colour drawable parsed from the ARGB string,
            // so the area around the dialog's content is tinted rather than using the theme's
            // background.
            window2.setBackgroundDrawable((Drawable) new ColorDrawable(Color.parseColor("#7F000000")));
        }
        Window window3 = getWindow();
        if (window3 != null) {
            window3.setSoftInputMode(48);
        }
        // Mirror the activity's system UI visibility on the dialog window
        Integer visibility = null;
        View decorView;
        Window activityWindow = this.activity.getWindow();
        // If the activity has no window or decor view, visibility stays null and the dialog
        // window's system UI flags are left unchanged.
        if (!(activityWindow == null || (decorView = activityWindow.getDecorView()) == null)) {
            visibility = Integer.valueOf(decorView.getSystemUiVisibility());
        }
        if (visibility != null) {
            View decorView2;
            Window window4 = getWindow();
            if (!(window4 == null || (decorView2 = window4.getDecorView()) == null)) {
                decorView2.setSystemUiVisibility(visibility.intValue());
            }
        }
    }

    public final boolean isAgree() {
        return this.isAgree;
    }

    public final void setAgree(boolean z) {
        this.isAgree = z;
    }

    private final boolean hasSubTitle() {
        String url = SessionImpl.getInstance().getUrl("tosSubTitle");
        // A missing tosSubTitle value counts as false; otherwise the result of i.a against "true"
        // decides.
        return url != null ? i.a(url, (Object) "true") : false;
    }

    private final boolean isIntegrateLBS() {
        String url = SessionImpl.getInstance().getUrl("integrateLBS");
        // Looked up from the session on every call rather than cached, so the layout, the
        // agree-button rule, the select-all rule and agree() all follow the current session value.
        return url != null ? i.a(url, (Object) "true") : false;
    }

    private final void adjustLayout() {
        // The layout and every view ID are resolved by resource name through Utils, and a missing
        // view comes back as null, which is why each lookup below is null-guarded.
        setContentView(Utils.getLayoutId(getContext(), "nm_tos_kr"));
        LinearLayout toppingLayout = (LinearLayout) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_all_detail"));
        // Visibility 0 is View.VISIBLE and 8 is View.GONE.
        if (hasSubTitle()) {
            if (toppingLayout != null) {
                toppingLayout.setVisibility(0);
            }
        } else if (toppingLayout != null) {
            toppingLayout.setVisibility(8);
        }
        final RelativeLayout selectAllCheckBox = (RelativeLayout) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_all_checkbox"));
        if (selectAllCheckBox != null) {
            selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toggle is driven by the row's own selected flag: an unselected row calls
                    // selectAll(true). setChecked fires a box's listener only when its state
                    // actually changes, so the agree button is re-evaluated here explicitly.
                    selectAll(!selectAllCheckBox.isSelected());
                    checkAgreeButtonEnable();
                }
            });
        }
        CheckBox checkBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_terms_checkbox"));
        if (checkBox != null) {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // Terms, personal and LBS changes affect both the agree button and the
                    // select-all row.
                    checkAgreeButtonEnable();
                    checkAllSelected();
                }
            });
        }
        CheckBox termsCheckBox2 = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_personal_checkbox"));
        if (termsCheckBox2 != null) {
            termsCheckBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    checkAgreeButtonEnable();
                    checkAllSelected();
                }
            });
        }
        CheckBox termsCheckBox3 = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_lbs_checkbox"));
        if (termsCheckBox3 != null) {
            termsCheckBox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    checkAgreeButtonEnable();
                    checkAllSelected();
                }
            });
        }
        CheckBox termsCheckBox4 = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_push_checkbox"));
        if (termsCheckBox4 != null) {
            termsCheckBox4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // The push box is optional for agreeing, so its changes update only the
                    // select-all row and never the agree button.
                    checkAllSelected();
                }
            });
        }
        Button agreeButton = (Button) findViewById(Utils.getViewId(getContext(), "nm_toskr_agree_button"));
        if (agreeButton != null) {
            agreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // agree() runs while the views are still attached and reads the push checkbox,
                    // so it must come before dismiss().
                    agree();
                    setAgree(true);
                    dismiss();
                }
            });
        }
        ImageButton termsDetailButton = (ImageButton) findViewById(Utils.getViewId(getContext(), "nm_toskr_terms_detail_button"));
        if (termsDetailButton != null) {
            termsDetailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showWebView(getTermsUrl());
                }
            });
        }
        ImageButton personalDetailButton = (ImageButton) findViewById(Utils.getViewId(getContext(), "nm_toskr_personal_detail_button"));
        if (personalDetailButton != null) {
            personalDetailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showWebView(getPersonalUrl());
                }
            });
        }
        ImageButton lbsDetailButton = (ImageButton) findViewById(Utils.getViewId(getContext(), "nm_toskr_lbs_detail_button"));
        if (lbsDetailButton != null) {
            lbsDetailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showWebView(getLbsUrl());
                }
            });
        }
        // With LBS integrated, the background height is taken from a dimension resource and the
        // LBS detail button and checkbox are shown.
        if (isIntegrateLBS()) {
            View backgroundView = findViewById(Utils.getViewId(getContext(), "nm_toskr_background_view"));
            i.a((Object) backgroundView, "backgroundView");
            ViewGroup.LayoutParams layoutParams = backgroundView.getLayoutParams();
            Context context = getContext();
            i.a((Object) context, "context");
            // The existing LayoutParams object is changed in place and not passed back through
            // setLayoutParams.
            layoutParams.height = context.getResources().getDimensionPixelSize(Utils.getResourceId(getContext(), "dimen", "nm_tos_background_height"));
            if (lbsDetailButton != null) {
                lbsDetailButton.setVisibility(0);
            }
            if (termsCheckBox3 != null) {
                termsCheckBox3.setVisibility(0);
                return;
            }
            return;
        }
        // Without LBS integration the LBS row is hidden but still exists, so selectAll still
        // checks it; both gating rules ignore it because isIntegrateLBS is false.
        if (lbsDetailButton != null) {
            lbsDetailButton.setVisibility(8);
        }
        if (termsCheckBox3 != null) {
            termsCheckBox3.setVisibility(8);
        }
    }

    /**
     * This is not an override of Dialog's callback because it takes no parameters. Width is
     * recomputed from its dimension on every call, but height is reset only when LBS is integrated
     * and is otherwise left as it was.
     */
    public final void onConfigurationChanged() {
        View backgroundView = findViewById(Utils.getViewId(getContext(), "nm_toskr_background_view"));
        i.a((Object) backgroundView, "backgroundView");
        ViewGroup.LayoutParams layoutParams = backgroundView.getLayoutParams();
        Context context = getContext();
        i.a((Object) context, "context");
        layoutParams.width = context.getResources().getDimensionPixelSize(Utils.getResourceId(getContext(), "dimen", "nm_tos_background_width"));
        if (isIntegrateLBS()) {
            Context context2 = getContext();
            i.a((Object) context2, "context");
            layoutParams.height = context2.getResources().getDimensionPixelSize(Utils.getResourceId(getContext(), "dimen", "nm_tos_background_height"));
        }
    }

    /**
     * Sets the select-all image and row to the same selected state and checks or unchecks all four
     * boxes, including push and the LBS box even when that box is hidden.
     */
    private final void selectAll(boolean isSelect) {
        View selectAllImage = findViewById(Utils.getViewId(getContext(), "nm_toskr_select_all_checkbox_image"));
        RelativeLayout selectAllLayout = (RelativeLayout) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_all_checkbox"));
        CheckBox termsCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_terms_checkbox"));
        CheckBox personalCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_personal_checkbox"));
        CheckBox lbsCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_lbs_checkbox"));
        CheckBox pushCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_push_checkbox"));
        if (selectAllImage != null) {
            selectAllImage.setSelected(isSelect);
        }
        if (selectAllLayout != null) {
            selectAllLayout.setSelected(isSelect);
        }
        if (termsCheckBox != null) {
            termsCheckBox.setChecked(isSelect);
        }
        if (personalCheckBox != null) {
            personalCheckBox.setChecked(isSelect);
        }
        if (lbsCheckBox != null) {
            lbsCheckBox.setChecked(isSelect);
        }
        if (pushCheckBox != null) {
            pushCheckBox.setChecked(isSelect);
        }
    }

    /**
     * The agree button is enabled only when terms and personal are both checked, and LBS is also
     * checked if it is integrated. Example: with integrateLBS false, terms and personal checked
     * and LBS unchecked, enable becomes true.
     */
    private final void checkAgreeButtonEnable() {
        boolean enable = false;
        CheckBox termsCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_terms_checkbox"));
        CheckBox personalCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_personal_checkbox"));
        CheckBox lbsCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_lbs_checkbox"));
        Button agreeButton = (Button) findViewById(Utils.getViewId(getContext(), "nm_toskr_agree_button"));
        // If any of the three boxes is missing, enable stays false and the button, if present, is
        // disabled.
        if (!(termsCheckBox == null || personalCheckBox == null || lbsCheckBox == null)) {
            if (agreeButton == null) {
                return;
            }
            if (termsCheckBox.isChecked() && personalCheckBox.isChecked()) {
                enable = !isIntegrateLBS() || lbsCheckBox.isChecked();
            }
        } else if (agreeButton == null) {
            return;
        }
        agreeButton.setEnabled(enable);
    }

    /**
     * The select-all image and row are marked selected only when terms, personal and push are all
     * checked, plus LBS when it is integrated.
     */
    private final void checkAllSelected() {
        boolean select = false;
        View selectAllImage = findViewById(Utils.getViewId(getContext(), "nm_toskr_select_all_checkbox_image"));
        RelativeLayout selectAllLayout = (RelativeLayout) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_all_checkbox"));
        CheckBox termsCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_terms_checkbox"));
        CheckBox personalCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_personal_checkbox"));
        CheckBox lbsCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_lbs_checkbox"));
        CheckBox pushCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_push_checkbox"));
        // If any of the four boxes is missing, both select-all indicators are cleared.
        if (termsCheckBox == null || personalCheckBox == null || lbsCheckBox == null || pushCheckBox == null) {
            if (selectAllImage != null) {
                selectAllImage.setSelected(false);
            }
            if (selectAllLayout != null) {
                selectAllLayout.setSelected(false);
                return;
            }
            return;
        }
        if (selectAllImage != null) {
            // Example: with terms, personal and push checked, LBS unchecked and integrateLBS true,
            // select is false and the row shows unselected.
            if (termsCheckBox.isChecked() && personalCheckBox.isChecked() && pushCheckBox.isChecked()) {
                select = !isIntegrateLBS() || lbsCheckBox.isChecked();
            }
            selectAllImage.setSelected(select);
        }
        if (selectAllLayout != null) {
            // The same rule is evaluated again for the row so it matches the image.
            boolean select2 = false;
            if (termsCheckBox.isChecked() && personalCheckBox.isChecked() && pushCheckBox.isChecked()) {
                select2 = !isIntegrateLBS() || lbsCheckBox.isChecked();
            }
            selectAllLayout.setSelected(select2);
        }
    }

    /**
     * Formats the time from Utils with the pattern "yyyy. MM. dd" in the Korean locale: a
     * four-digit year, then the two-digit month and day, joined by ". ".
     */
    private final String getCurrentTime() {
        long currentTime = Utils.getCurrentTimeMillis();
        String format = new SimpleDateFormat("yyyy. MM. dd", Locale.KOREAN).format(new Date(currentTime));
        i.a((Object) format, "dateFormat.format(nowDate)");
        return format;
    }

    private final void agree() {
        Context context = getContext();
        SessionImpl instance = SessionImpl.getInstance();
        i.a((Object) instance, "SessionImpl.getInstance()");
        // The terms agreement is stored for the current player ID without rechecking the boxes,
        // because the agree button could only be pressed once its gating rule was met.
        SessionDataManager.setAgreeTermsOfService(context, instance.getPlayerID());
        if (isIntegrateLBS()) {
            String agreeUrl;
            Context context2 = getContext();
            SessionImpl instance2 = SessionImpl.getInstance();
            i.a((Object) instance2, "SessionImpl.getInstance()");
            // When LBS is integrated, the agree button required the LBS box to be checked, so LBS
            // consent is recorded locally here.
            TosDataManager.setLocalLBSAgreement(context2, instance2.getPlayerID());
            String url = SessionImpl.getInstance().getUrl("agreementUrl");
            // The remote registration happens only when the session has an agreementUrl. Otherwise
            // the LBS agreement stays local only.
            if (url != null) {
                agreeUrl = url;
                Log.i("TOSKrDialog", "agreementUrl : " + agreeUrl);
                instance2 = SessionImpl.getInstance();
                i.a((Object) instance2, "SessionImpl.getInstance()");
                String playerID = instance2.getPlayerID();
                ConfigurationImpl instance3 = ConfigurationImpl.getInstance();
                i.a((Object) instance3, "ConfigurationImpl.getInstance()");
                String gameCode = instance3.getGameCode();
                instance2 = SessionImpl.getInstance();
                i.a((Object) instance2, "SessionImpl.getInstance()");
                TosNetwork.registerLBSAgreement(agreeUrl, playerID, gameCode, instance2.getGameToken());
            }
        }
        boolean isAllowed;
        CheckBox pushCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_push_checkbox"));
        // A missing push checkbox is treated the same as an unchecked one: push is turned off and
        // the log value is 2.
        if (pushCheckBox != null) {
            if (pushCheckBox.isChecked()) {
                setPushAllow(true);
                SessionImpl instance4 = SessionImpl.getInstance();
                i.a((Object) instance4, "SessionImpl.getInstance()");
                // The confirmation toast appears only when the session country code is "KR". It
                // contains the app label in brackets, today's date from getCurrentTime and a fixed
                // message.
                if (i.a((Object) instance4.getCountryCode(), (Object) "KR")) {
                    String applicationName = this.activity.getString(this.activity.getApplicationInfo().labelRes);
                    Activity activity = this.activity;
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("[ ");
                    stringBuilder.append(applicationName);
                    stringBuilder.append(" ] ");
                    CharSequence allowDateTime = getCurrentTime();
                    stringBuilder.append(allowDateTime);
                    stringBuilder.append(" \uac8c\uc784 \uc18c\uc2dd \ubc0f \uad11\uace0\uc131 \uc815\ubcf4 \uc218\uc2e0 \ub3d9\uc758\uac00 \ucc98\ub9ac\ub418\uc5c8\uc2b5\ub2c8\ub2e4.");
                    // Duration 1 is Toast.LENGTH_LONG.
                    Toast.makeText((Context) activity, stringBuilder.toString(), 1).show();
                }
                isAllowed = true;
            } else {
                setPushAllow(false);
                isAllowed = false;
            }
        } else {
            setPushAllow(false);
            isAllowed = false;
        }
        // The event is sent with a fixed service group, service code and event type; only the
        // value changes with the push choice.
        Map<String, Object> logParams = new HashMap<>();
        logParams.put("serviceGroupCode", "TERMS_OF_SERVICE");
        logParams.put("serviceCode", "TermsOfServiceKit");
        logParams.put("eventType", "AGREE");
        // 1: push allowed, 2: push not allowed
        logParams.put("value", isAllowed ? 1 : 2);
        TosLog.send(401, 1, logParams);
    }

    /**
     * Stores or sends the push choice depending on whether a session with a game token exists.
     */
    private final void setPushAllow(boolean allow) {
        Push.AllowPushNotification allowNotification = allow ? Push.AllowPushNotification.ON : Push.AllowPushNotification.OFF;
        // These codes are used only in the local-storage branch below and are keyed by player ID.
        int push = allow ? 1000110 : 1000010;
        PushDataManager pushDataManager = new PushDataManager(getContext());
        Session session = Session.getInstance();
        // A null session or an empty game token means the choice cannot be sent yet, so it is
        // saved locally instead.
        if (session == null || TextUtils.isEmpty(session.getGameToken())) {
            // No session yet: store the choice locally
            pushDataManager.savePushInfo("");
            SessionImpl instance = SessionImpl.getInstance();
            i.a((Object) instance, "SessionImpl.getInstance()");
            pushDataManager.savePushAllowFlag(instance.getPlayerID(), push);
            return;
        }
        // With a session, the choice is sent through Push. The result is only logged by the
        // callback, with no retry and no local save on failure.
        Push.setAllowPushNotification(allowNotification, Push.AllowPushNotification.ON, Push.AllowPushNotification.OFF, new TermsOfServiceKrDialog$setPushAllow$1());
    }

    /**
     * Opens the URL in the shared web view with dim on and the progress bar on, and with the title
     * bar, floating back button, controller bar and not-show-today option all turned off.
     */
    private final void showWebView(String url) {
        CommonWebView.show(url, new CommonWebViewConfiguration.Builder().setUseDim(true).setUseTitleBar(false).setUseFloatingBackButton(false).setUseControllerBar(false).setUseProgressBar(true).setUseNotShowToday(false).build(), new TermsOfServiceKrDialog$showWebView$1());
    }

    /**
     * The hardware-acceleration flag is set on the window before adjustLayout inflates the
     * content.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        if (w != null) {
            // WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            w.setFlags(16777216, 16777216);
        }
        adjustLayout();
    }

    /**
     * The activity's system UI visibility is copied again every time the dialog gains focus, not
     * only at construction; losing focus changes nothing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Integer visibility = null;
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            View decorView;
            Window window = this.activity.getWindow();
            if (!(window == null || (decorView = window.getDecorView()) == null)) {
                visibility = Integer.valueOf(decorView.getSystemUiVisibility());
            }
            if (visibility != null) {
                View decorView2;
                Window dialogWindow = getWindow();
                if (!(dialogWindow == null || (decorView2 = dialogWindow.getDecorView()) == null)) {
                    decorView2.setSystemUiVisibility(visibility.intValue());
                }
            }
        }
    }

    public final Activity getActivity() {
        return this.activity;
    }

    public final String getTermsUrl() {
        return this.termsUrl;
    }

    public final String getPersonalUrl() {
        return this.personalUrl;
    }

    public final String getLbsUrl() {
        return this.lbsUrl;
    }
}
