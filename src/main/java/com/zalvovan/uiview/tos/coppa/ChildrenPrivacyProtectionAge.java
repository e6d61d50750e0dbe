/*
 * A full-screen dialog that asks for a birth date, turns it into an age, and tells the Listener
 * whether that age is at least adultAge. The date comes from a system DatePickerDialog capped at
 * today. The result is kept in selectedAge and selectedDate, and selectAfter recolours the views
 * to show it. The confirm button ignores clicks until a date has been picked. Throughout, the
 * dialog and the picker reuse the host activity's system UI visibility, and on P and later its
 * display cutout mode, so showing them does not change the activity's system bars. An owner that
 * keeps the dialog across a configuration change must call onConfigurationChanged to rebuild the
 * layout, and dismiss drops the activity and listener references.
 */
package com.zalvovan.uiview.tos.coppa;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.zalvovan.util.Utils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChildrenPrivacyProtectionAge extends Dialog {
    private static final String TAG = ChildrenPrivacyProtectionAge.class.getName();

    private android.app.Activity activity;
    /**
     * Captured once, in the constructor, from the activity's decor view. It is reapplied on focus
     * gain and to the picker's window.
     */
    private int systemUiVisibility;
    /**
     * An age equal to this value counts as adult.
     */
    private int adultAge;
    private Listener listener;

    public ChildrenPrivacyProtectionAge(Activity activity, int adultAge, int theme, Listener listener) {
        super(activity, theme);

        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            // requestFeature has to come before any content is set, and the constructor runs
            // before onCreate calls setContentView.
            dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#cc000000")));
            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        Window window = activity.getWindow();
        systemUiVisibility = window.getDecorView().getSystemUiVisibility();

        if (dialogWindow != null)
            dialogWindow.getDecorView().setSystemUiVisibility(systemUiVisibility);

        // Copying the activity's cutout mode makes the dialog lay out around a display cutout the
        // same way the activity does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();

            if (lp != null) {
                Window unityWindow = activity.getWindow();
                if (unityWindow != null) {
                    lp.layoutInDisplayCutoutMode = unityWindow.getAttributes().layoutInDisplayCutoutMode;
                }
            }
        }

        this.activity = activity;
        this.adultAge = adultAge;
        this.listener = listener;
    }

    @Override
    public void dismiss() {

        // Drops the activity and listener references and resets the age fields before the
        // superclass dismissal.
        activity = null;
        listener = null;
        adultAge = 0;
        selectedAge = 0;

        super.dismiss();


    }

    /**
     * month is zero-based, as both the picker and Calendar.MONTH are. Month and day are packed as
     * month × 100 + day. For example, month index 5, day 10 packs to 510, and today's index 2, day
     * 5 packs to 205. Since 510 > 205, the birthday hasn't come yet this year and the year
     * difference is reduced by one. A birthday that falls today counts as reached.
     */
    private int getAge(int year, int month, int day) {
        Calendar before = Calendar.getInstance();
        int bY = before.get(Calendar.YEAR);
        int bM = before.get(Calendar.MONTH);
        int bD = before.get(Calendar.DAY_OF_MONTH);

        int age = bY - year;
        if ((month*100 + day) > (bM*100 + bD))
            age--;

        return age;
    }

    /**
     * Inflates the layout again. selectedDate survives the rebuild, so selectAfter restores the
     * look for a picked date.
     */
    public void onConfigurationChanged() {
        initViews();
        selectAfter();
    }

    /**
     * -1 means no date has been picked yet, and the confirm click does nothing.
     */
    private int selectedAge = -1;
    private Date selectedDate = null;

    private void initViews() {
        // The layout and views are resolved by resource name through Utils. Grey marks the state
        // before any date is picked.
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_tos_cpp_age"));
        int color = Color.parseColor("#d7d6d6");
        findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_line")).setBackgroundColor(color);

        Button button = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_button"));

        button.setBackgroundColor(color);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedAge == -1)
                    return;

                boolean adult = false;
                if(selectedAge >= adultAge)
                    adult = true;

                Log.v(TAG, String.format(Locale.US,"selectedAge(%d) adultAge(%d), adult(%b)", selectedAge, adultAge, adult));

                // The listener is called before dismiss, because dismiss sets listener to null.
                listener.onClosed(adult);
                dismiss();
            }
        });

        TextView textView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_text"));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Today's date both preselects the picker and, through the same calendar, sets its
                // maximum date, so future birth dates can't be chosen.
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);



                final DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The picker's month is zero-based, which matches getAge and Calendar.set.
                        selectedAge = getAge(year, month, dayOfMonth);
                        Log.v(TAG, "selectedAge : " + selectedAge);
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(year, month, dayOfMonth);
                        selectedDate = calendar.getTime();

                        Log.v(TAG, "selectedDate : " + selectedDate);


                        selectAfter();
                        // This clears FLAG_NOT_FOCUSABLE on the age dialog's own window, not on
                        // the picker's window.
                        if(getWindow() != null) {

                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                        }
                    }
                }, year, month, day);

                // Open the year selection first
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The year header's view id has a different name before and from M on, and it
                    // is looked up in the framework's resources. If no view is found, nothing is
                    // clicked and the picker opens in its normal mode.
                    String yearSpinnerId = "date_picker_year";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        yearSpinnerId = "date_picker_header_year";
                    }
                    int id = Resources.getSystem().getIdentifier(yearSpinnerId, "id", "android");
                    View yearPickerView = dialog.getDatePicker().findViewById(id);
                    if(yearPickerView != null) {
                        yearPickerView.performClick();

                    }
                }

                dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());

                // Nothing is shown while the host activity is finishing.
                if(!activity.isFinishing()) {
                    final Window dialogWindow = dialog.getWindow();
                    if(dialogWindow == null) {
                        Log.e(TAG, "dialogWindow is null");
                        return;
                    }
                    // The picker is shown without taking focus. In onShow it gets the activity's
                    // system UI flags, and only then is it allowed to take focus.
                    dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            dialogWindow.getDecorView().setSystemUiVisibility(systemUiVisibility);
                            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        }
                    });

                    dialog.show();


                }


            }
        });
    }

    private void selectAfter() {
        if(selectedDate == null)
            return;

        // The orange accent marks a picked date. The date is shown in the locale's short format,
        // and the small helper text is revealed.
        int color = Color.parseColor("#fd5338");
        findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_line")).setBackgroundColor(color);
        ((TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_text"))).setText(DateFormat.getDateInstance(DateFormat.SHORT).format(selectedDate));
        findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_button")).setBackgroundColor(color);
        ((TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_text_small"))).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        initViews();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The saved system UI flags are reapplied each time this dialog regains focus, for example
        // after the picker closes.
        if (hasFocus) {
            Window window = getWindow();
            if (window == null)
                return;

            View decorView = window.getDecorView();
            if (decorView == null)
                return;

            decorView.setSystemUiVisibility(systemUiVisibility);
        }
    }


    /**
     * onClosed is called once from the confirm button, with true when the computed age is at least
     * adultAge.
     */
    public interface Listener {
        void onClosed(boolean adult);
    }
}
