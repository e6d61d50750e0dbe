/*
 * Shows a modal consent dialog for the terms of service, personal information, optional location
 * (LBS) terms and optional push notifications, built from a layout and views looked up by name at
 * runtime. The constructor copies window appearance from the host activity, and onCreate inflates
 * the layout and wires listeners through adjustLayout. Each checkbox change recomputes the agree
 * button's enabled state and the select-all indicator, both read fresh from the views by id.
 * Pressing agree records the consents, sets isAgree and dismisses. Session values "integrateLBS"
 * and "tosSubTitle" decide which rows appear and whether the LBS box is required.
 */
package com.zalvovan.uiview.tos.tos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalvovan.Log;
import com.zalvovan.Push;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.push.impl.PushDataManager;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.tos.TosDataManager;
import com.zalvovan.uiview.tos.TosLog;
import com.zalvovan.uiview.tos.TosNetwork;
import com.zalvovan.util.Utils;

import f.a0.d.i;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Dialog holding the three document URLs and the outcome flag; callers read isAgree after
 * dismissal to learn whether the user pressed agree rather than closing the dialog another way.
 */
final public class TermsOfServiceKrDialog extends Dialog {
    private final Activity activity;
    private final String termsUrl;
    private final String personalUrl;
    private final String lbsUrl;
    /**
     * False until the agree button runs agree(); setAgree lets outside code overwrite it.
     */
    private boolean isAgree;

    public TermsOfServiceKrDialog(Activity activity, String termsUrl, String personalUrl, String lbsUrl, int themeResId) {
        super(activity, themeResId);

        i.c(activity, "activity");
        i.c(termsUrl, "termsUrl");
        i.c(personalUrl, "personalUrl");
        i.c(lbsUrl, "lbsUrl");

        this.activity = activity;

        this.termsUrl = termsUrl;
        this.personalUrl = personalUrl;
        this.lbsUrl = lbsUrl;

        // requestFeature must happen before any content is set, which is why it sits in the
        // constructor while setContentView waits for onCreate.
        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        Window qwindow = getWindow();
        if (qwindow != null) {
            qwindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#7F000000")));
        }

        Window lothTosKrDialog = getWindow();
        if (lothTosKrDialog != null) {
            // Keeps the dialog from resizing or panning when a soft keyboard appears.
            lothTosKrDialog.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        Window activityWindow = activity.getWindow();
        // Null when the activity has no window or decor view, in which case the dialog keeps its
        // default system UI flags.
        Integer flag = activityWindow != null && activityWindow.getDecorView() != null ? activityWindow.getDecorView().getSystemUiVisibility() : null;
        //동일한 플래그 적용.(전체화면, 네비게이션바 숨기기 등)
        if (flag != null) {
            Window dialogWindow = getWindow();
            if (dialogWindow != null) {
                View view = dialogWindow.getDecorView();
                if (view != null) {
                    dialogWindow.getDecorView().setSystemUiVisibility(flag);
                }
            }
        }

        // Display cutout mode only exists from API 28, so older devices skip copying it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window dialogWindow = getWindow();
            if (dialogWindow != null) {
                // getAttributes returns the window's own params object, so the assignment below
                // changes the dialog window directly.
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                if (lp != null) {
                    Window parentWindow = activity.getWindow();
                    lp.layoutInDisplayCutoutMode = parentWindow != null && parentWindow.getAttributes() != null ? parentWindow.getAttributes().layoutInDisplayCutoutMode :
                            null;
                }
            }
        }
    }

    /**
     * Called once from onCreate; it inflates the layout, then finds each view by resource name and
     * skips any that the layout lacks.
     */
    private void adjustLayout() {

        setContentView(Utils.getLayoutId(getContext(), "nm_tos_kr"));

        LinearLayout selectAllDetailLayout = (LinearLayout) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_all_detail"));

        // The detail block under the select-all row is shown only when the session value
        // "tosSubTitle" is exactly "true".
        if (hasSubTitle()) {
            if (selectAllDetailLayout != null) {
                selectAllDetailLayout.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (selectAllDetailLayout != null) {
                selectAllDetailLayout.setVisibility(View.GONE);
            }
        }

        RelativeLayout selectAllLayout = (RelativeLayout) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_all_checkbox"));
        if (selectAllLayout != null) {
            selectAllLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles from the row's current selected state, so a selected row clears
                    // every box and an unselected one checks every box, then re-evaluates the
                    // agree button.
                    selectAll(!selectAllLayout.isSelected());
                    checkAgreeButtonEnable();
                }
            });
        }
        CheckBox termsCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_terms_checkbox"));
        if (termsCheckBox != null) {
            termsCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The required boxes affect both the agree button and the select-all
                    // indicator, so both are recomputed on every change.
                    checkAgreeButtonEnable();
                    checkAllSelected();
                }
            });
        }
        CheckBox personalCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_personal_checkbox"));
        if (personalCheckBox != null) {
            personalCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    checkAgreeButtonEnable();
                    checkAllSelected();
                }
            });
        }
        CheckBox lbsCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_lbs_checkbox"));
        if (lbsCheckBox != null) {
            lbsCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    checkAgreeButtonEnable();
                    checkAllSelected();
                }
            });
        }
        CheckBox pushCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_push_checkbox"));
        if (pushCheckBox != null) {
            pushCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Push consent is optional, so it only updates the select-all indicator and
                    // never the agree button.
                    checkAllSelected();
                }
            });
        }

        Button agreeButton = (Button) findViewById(Utils.getViewId(getContext(), "nm_toskr_agree_button"));
        if (agreeButton != null) {
            agreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // agree() runs before isAgree is set and dismiss is called, so any listener
                    // that fires on dismissal already sees the saved consents and the true flag.
                    agree();
                    isAgree = true;
                    dismiss();
                }
            });
        }

        ImageButton termsDetailButton = (ImageButton) findViewById(Utils.getViewId(getContext(), "nm_toskr_terms_detail_button"));
        if (termsDetailButton != null) {
            termsDetailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showWebView(termsUrl);
                }
            });
        }

        ImageButton personalDetailButton = (ImageButton) findViewById(Utils.getViewId(getContext(), "nm_toskr_personal_detail_button"));
        if (personalDetailButton != null) {
            personalDetailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showWebView(personalUrl);
                }
            });
        }

        ImageButton lbsDetailButton = (ImageButton) findViewById(Utils.getViewId(getContext(), "nm_toskr_lbs_detail_button"));
        if (lbsDetailButton != null) {
            lbsDetailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showWebView(lbsUrl);
                }
            });
        }

        // With LBS integrated, the background is given the taller height from the
        // "nm_tos_background_height" dimension and the LBS row is shown; otherwise the row is
        // hidden and the layout's own height is kept.
        if (isIntegrateLBS()) {
            View background = findViewById(Utils.getViewId(getContext(), "nm_toskr_background_view"));

            ViewGroup.LayoutParams form = background.getLayoutParams();
            form.height = getContext().getResources()
                    .getDimensionPixelSize(Utils.getResourceId(getContext(), "dimen", "nm_tos_background_height"));

            if (lbsCheckBox != null) {
                lbsCheckBox.setVisibility(View.VISIBLE);
            }
            if (lbsDetailButton != null) {
                lbsDetailButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (lbsCheckBox != null) {
                lbsCheckBox.setVisibility(View.GONE);
            }
            if (lbsDetailButton != null) {
                lbsDetailButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only for the exact string "true"; null, "TRUE" or "1" all give false.
     */
    private boolean hasSubTitle() {
        String hasSubTitle = SessionImpl.getInstance().getUrl("tosSubTitle");
        if (hasSubTitle != null) {
            return "true".equals(hasSubTitle);
        }
        return false;
    }

    /**
     * Same rule as hasSubTitle for the "integrateLBS" session value; it is re-read on every call,
     * so each check uses the current session value.
     */
    private boolean isIntegrateLBS() {
        String isIntegrateLBS = SessionImpl.getInstance().getUrl("integrateLBS");
        if (isIntegrateLBS != null) {
            return "true".equals(isIntegrateLBS);
        }
        return false;
    }

    /**
     * Sets the select-all visuals and all four boxes to one state. Each setChecked that changes a
     * box fires that box's listener, so the indicator is recomputed midway: selecting all from
     * empty first checks terms, checkAllSelected sees personal unchecked and clears the indicator,
     * and only after push is checked does it become selected again.
     */
    private void selectAll(boolean isSelected) {
        View selectAllCheckboxImage = findViewById(Utils.getViewId(getContext(), "nm_toskr_select_all_checkbox_image"));
        RelativeLayout selectAllLayout = (RelativeLayout) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_all_checkbox"));
        CheckBox termsCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_terms_checkbox"));
        CheckBox personalCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_personal_checkbox"));
        CheckBox lbsCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_lbs_checkbox"));
        CheckBox pushCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_push_checkbox"));

        if (selectAllCheckboxImage != null) {
            selectAllCheckboxImage.setSelected(isSelected);
        }
        if (selectAllLayout != null) {
            selectAllLayout.setSelected(isSelected);
        }
        if (termsCheckBox != null) {
            // The LBS box is set even when hidden, so a later switch to integrated LBS would find
            // it already in the same state.
            termsCheckBox.setChecked(isSelected);
        }
        if (personalCheckBox != null) {
            personalCheckBox.setChecked(isSelected);
        }
        if (lbsCheckBox != null) {
            lbsCheckBox.setChecked(isSelected);
        }
        if (pushCheckBox != null) {
            pushCheckBox.setChecked(isSelected);
        }
    }

    /**
     * Recomputes the select-all indicator from the boxes instead of tracking a separate flag, so
     * it cannot drift from them.
     */
    private void checkAllSelected() {
        View selectAllCheckboxImage = findViewById(Utils.getViewId(getContext(), "nm_toskr_select_all_checkbox_image"));
        RelativeLayout selectAllLayout = (RelativeLayout) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_all_checkbox"));
        CheckBox termsCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_terms_checkbox"));
        CheckBox personalCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_personal_checkbox"));
        CheckBox lbsCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_lbs_checkbox"));
        CheckBox pushCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_push_checkbox"));

        // If any of the four boxes is missing from the layout the indicator is forced off, even
        // when LBS is not integrated.
        if (termsCheckBox == null ||
            personalCheckBox == null ||
            lbsCheckBox == null ||
            pushCheckBox == null) {
            if (selectAllCheckboxImage != null) {
                selectAllCheckboxImage.setSelected(false);
            }
            if (selectAllLayout != null) {
                selectAllLayout.setSelected(false);
            }
            return;
        }

        if (selectAllCheckboxImage != null) {
            // Push counts here although it is optional for agreeing. Example: terms, personal and
            // LBS checked with push unchecked leaves select-all off while the agree button is on.
            selectAllCheckboxImage.setSelected(
                    termsCheckBox.isChecked() &&
                    personalCheckBox.isChecked() &&
                    pushCheckBox.isChecked() &&
                    (!isIntegrateLBS() || lbsCheckBox.isChecked()));
        }
        if (selectAllLayout != null) {
            selectAllLayout.setSelected(
                    termsCheckBox.isChecked() &&
                    personalCheckBox.isChecked() &&
                    pushCheckBox.isChecked() &&
                    (!isIntegrateLBS() || lbsCheckBox.isChecked()));
        }
    }

    /**
     * Enables agree only when every required consent is checked; push is never required.
     */
    private void checkAgreeButtonEnable() {

        CheckBox termsCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_terms_checkbox"));
        CheckBox personalCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_personal_checkbox"));
        CheckBox lbsCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_lbs_checkbox"));
        Button agreeButton = (Button) findViewById(Utils.getViewId(getContext(), "nm_toskr_agree_button"));

        if (agreeButton == null) {
            return;
        }

        // The LBS box must exist in the layout even when LBS is not integrated, or the button
        // stays disabled.
        if (termsCheckBox == null ||
            personalCheckBox == null ||
            lbsCheckBox == null) {
            agreeButton.setEnabled(false);
            return;
        }

        // Example without LBS: terms and personal checked, LBS unchecked, gives true because
        // !isIntegrateLBS() short-circuits; with LBS integrated the same boxes give false until
        // LBS is checked.
        agreeButton.setEnabled(termsCheckBox.isChecked() &&
                personalCheckBox.isChecked() &&
                (!isIntegrateLBS() || lbsCheckBox.isChecked()));
    }

    /**
     * Formats the current time from Utils.getCurrentTimeMillis as a four-digit year, two-digit
     * month and two-digit day separated by ". ", for the push consent toast.
     */
    private String getCurrentTime() {
        String currentTime;
        long now = Utils.getCurrentTimeMillis();
        Date date = new Date(now);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy. MM. dd", Locale.KOREAN);

        currentTime = dateFormat.format(date);

        return currentTime;
    }

    /**
     * Saves every consent shown in the dialog; it is only reached from the agree button, which is
     * enabled only while the required boxes are checked.
     */
    private void agree() {
        //Terms of Service 동의 정보 저장
        SessionDataManager.setAgreeTermsOfService(getContext(), SessionImpl.getInstance().getPlayerID());

        // LBS agreement is saved locally for the player and, only when the session has an
        // "agreementUrl", also sent to the server with player id, game code and game token.
        if (isIntegrateLBS()) {

            TosDataManager.setLocalLBSAgreement(getContext(), SessionImpl.getInstance().getPlayerID());

            String agreementUrl = SessionImpl.getInstance().getUrl("agreementUrl");
            if (agreementUrl != null) {
                Log.i(TAG, "agreementUrl : " + agreementUrl);

                String playerId = SessionImpl.getInstance().getPlayerID();
                String gameCode = ConfigurationImpl.getInstance().getGameCode();
                String gameToken = SessionImpl.getInstance().getGameToken();

                TosNetwork.registerLBSAgreement(agreementUrl, playerId, gameCode, gameToken);
            }
        }

        // Push consent follows the box: checked turns push on and logs value 1, unchecked or a
        // missing box turns it off and logs value 2, always with the same service group, service
        // code and event type.
        final CheckBox pushCheckBox = (CheckBox) findViewById(Utils.getViewId(getContext(), "nm_toskr_select_push_checkbox"));
        if (pushCheckBox != null) {

            if (pushCheckBox.isChecked()) {

                setPushAllow(true);

                String countryCode = SessionImpl.getInstance().getCountryCode();
                // The timestamped confirmation toast is shown only when the session country code
                // is exactly "KR".
                if ("KR".equals(countryCode)) {
                    String applicationName = Utils.getApplicationName(activity);

                    Toast.makeText(activity, "[ " + applicationName + " ] " + getCurrentTime() + " 게임 소식 및 광고성 정보 수신 동의가 처리되었습니다."
                            , Toast.LENGTH_LONG
                    ).show();
                }

                Map<String, Object> data = new HashMap<String, Object>();
                data.put("serviceGroupCode", "TERMS_OF_SERVICE");
                data.put("serviceCode", "TermsOfServiceKit");
                data.put("eventType", "AGREE");
                data.put("value", 1);

                TosLog.send(401, 1, data);
            }
            else {
                setPushAllow(false);

                Map<String, Object> data = new HashMap<String, Object>();
                data.put("serviceGroupCode", "TERMS_OF_SERVICE");
                data.put("serviceCode", "TermsOfServiceKit");
                data.put("eventType", "AGREE");
                data.put("value", 2);

                TosLog.send(401, 1, data);
            }
        }
        else {
            setPushAllow(false);

            Map<String, Object> data = new HashMap<String, Object>();
            data.put("serviceGroupCode", "TERMS_OF_SERVICE");
            data.put("serviceCode", "TermsOfServiceKit");
            data.put("eventType", "AGREE");
            data.put("value", 2);

            TosLog.send(401, 1, data);
        }
    }

    /**
     * Maps the choice to a Push enum and a stored flag value; 1000110 is used for on and 1000010
     * for off.
     */
    private void setPushAllow(final boolean isAllowed) {

        final Push.AllowPushNotification allowPushNotification;
        final int allowFlag;
        if (isAllowed) {
            allowPushNotification = Push.AllowPushNotification.ON;
            allowFlag = 1000110;
        }
        else {
            allowPushNotification = Push.AllowPushNotification.OFF;
            allowFlag = 1000010;
        }

        PushDataManager pushDataManager = new PushDataManager(getContext());
        Session session = Session.getInstance();
        // Without a game token the setting is only stored locally
        if (session == null || TextUtils.isEmpty(session.getGameToken())) {
            pushDataManager.savePushInfo("");
            pushDataManager.savePushAllowFlag(SessionImpl.getInstance().getPlayerID(), allowFlag);
            return;
        }

        // With a game token the server call is made instead and the flag is not saved locally
        // here; the result is only logged, so a failure does not change the dialog or isAgree.
        Push.setAllowPushNotification(
                allowPushNotification,
                Push.AllowPushNotification.ON,
                Push.AllowPushNotification.OFF,
                new Push.SetAllowPushNotificationListener() {
                    @Override
                    public void onSet(Result result) {
                        String errMsg;
                        if (result != null) {
                            if (result.isSuccess()) {
                                Log.i(TAG, "push set allow success");
                                return;
                            }
                            errMsg = "push set allow failed: " + result.getCode() + ", detail: " + result.getDetailCode() + ", message: " + result.getMessage();
                        }
                        else {
                            errMsg = "push set allow failed: result is null";
                        }
                        Log.e(TAG, errMsg);
                    }
                });
    }

    /**
     * Opens the given document URL in the library WebView with a dimmed backdrop and no title bar;
     * the dialog stays open underneath.
     */
    private void showWebView(String url) {
        WebView.Companion.contents(url)
                .config(
                        new WebViewConfig().useDim(Boolean.TRUE)
                                .useTitleBar(Boolean.FALSE))
                .show();
    }

    /**
     * Not an Android override since it takes no Configuration, so the owner must call it after a
     * configuration change. It re-reads the width dimension, which can differ per configuration,
     * and resets the height only when LBS is integrated.
     */
    public final void onConfigurationChanged() {
        View background = findViewById(Utils.getViewId(getContext(), "nm_toskr_background_view"));

        ViewGroup.LayoutParams form = background.getLayoutParams();
        form.width = getContext().getResources()
                .getDimensionPixelSize(Utils.getResourceId(getContext(), "dimen", "nm_tos_background_width"));

        if (isIntegrateLBS()) {
            ViewGroup.LayoutParams form1 = background.getLayoutParams();
            form1.height = getContext().getResources()
                    .getDimensionPixelSize(Utils.getResourceId(getContext(), "dimen", "nm_tos_background_height"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {
            // The flag is applied before adjustLayout inflates the content, so the views are
            // created in a hardware-accelerated window.
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            );
        }
        // Must follow super.onCreate; all listeners and visibility rules are set up here, once per
        // dialog creation.
        adjustLayout();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-copies the activity's current system UI flags each time the dialog regains focus, for
        // example after a WebView opened from a detail button closes, so changes made after
        // construction are also picked up.
        if (hasFocus) {
            Window activityWindow = activity.getWindow();
            Integer flag = activityWindow != null && activityWindow.getDecorView() != null ? activityWindow.getDecorView().getSystemUiVisibility() : null;
            //동일한 플래그 적용.(전체화면, 네비게이션바 숨기기 등)
            if (flag != null) {
                Window dialogWindow = getWindow();
                if (dialogWindow != null) {
                    View view = dialogWindow.getDecorView();
                    if (view != null) {
                        dialogWindow.getDecorView().setSystemUiVisibility(flag);
                    }
                }
            }
        }
    }

    public final Activity getActivity() {
        return activity;
    }

    public final String getLbsUrl() {
        return lbsUrl;
    }

    public final String getPersonalUrl() {
        return personalUrl;
    }

    public final String getTermsUrl() {
        return termsUrl;
    }

    public final boolean isAgree() {
        return isAgree;
    }

    /**
     * Log tag used by agree() and the push result listener.
     */
    private static final String TAG = "TOSKrDialog";

    public final void setAgree(boolean isAgree) {
        this.isAgree = isAgree;
    }

}
