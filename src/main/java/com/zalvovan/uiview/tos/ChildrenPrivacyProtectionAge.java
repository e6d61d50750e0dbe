/*
 * Shows a modal dialog that asks for a birth date and tells a Listener whether the resulting age
 * reaches adultAge. The constructor styles the window and copies the activity's system UI
 * visibility flags, and onCreate builds the views. A tap on the text opens a DatePickerDialog
 * whose result sets selectedAge and selectedDate and restyles the views through selectAfter. The
 * button reports and dismisses only once a date is chosen, and dismiss drops the activity and
 * listener. onConfigurationChanged, called by the owner, rebuilds the layout and restores the
 * chosen date.
 */
package com.zalvovan.uiview.tos;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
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

    private Activity activity;
    private Listener listener;

    private int adultAge;
    /**
     * -1 means no date has been chosen yet, which makes the button ignore taps.
     */
    private int selectedAge;
    private Date selectedDate;
    /**
     * Captured from the activity's decor view and reapplied on focus gain, so the dialog keeps the
     * activity's system bar state.
     */
    private int systemUiVisibility;

    public interface Listener {
        void onClosed(boolean adult);
    }

    public ChildrenPrivacyProtectionAge(Activity activity, int adultAge, int themeId, Listener listener) {
        super(activity, themeId);
        selectedAge = -1;
        selectedDate = null;

        Window window = getWindow();
        if (window != null) {
            // requestFeature has to run before setContentView, which happens later in initViews,
            // called from onCreate.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#cc000000")));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        if (window != null) {
            window.getDecorView().setSystemUiVisibility(systemUiVisibility);
        }

        this.activity = activity;
        this.adultAge = adultAge;
        this.listener = listener;
    }

    // Age in full years as of today; month is zero-based as in Calendar
    private int getAge(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();

        int year_ = calendar.get(Calendar.YEAR);
        int month_ = calendar.get(Calendar.MONTH);
        int dayOfMonth_ = calendar.get(Calendar.DAY_OF_MONTH);

        // Month and day are encoded as month*100+day, which works since a day is below 100. E.g.
        // birth month 5 day 12 gives 512 and today month 5 day 10 gives 510; since 512 > 510, one
        // year is taken off. On the birthday itself the two are equal and the full difference
        // stands.
        int age = year_ - year;
        if (((month * 100) + dayOfMonth) > ((month_ * 100) + dayOfMonth_)) {
            --age;
        }

        return age;
    }

    private void initViews() {
        // setContentView replaces any earlier views, which is why onConfigurationChanged calls
        // selectAfter afterwards to restore the chosen date's styling.
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_tos_cpp_age"));

        int col = Color.parseColor("#d7d6d6");
        findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_line")).setBackgroundColor(col);

        Button button = (Button) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_button"));
        button.setBackgroundColor(col);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedAge == -1) { return; }

                // The boundary counts as adult: with adultAge 14, a selectedAge of 14 gives true.
                boolean adult = selectedAge >= adultAge;

                Log.v(TAG, String.format(Locale.US, "selectedAge(%d) adultAge(%d), adult(%b)", selectedAge, adultAge, adult));

                // The listener is called before dismiss, because dismiss nulls it.
                listener.onClosed(adult);
                ChildrenPrivacyProtectionAge.this.dismiss();
            }
        });

        TextView text = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_text"));
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                        selectedAge = getAge(year, month, dayOfMonth);
                        Log.v(TAG, "selectedAge : " + selectedAge);

                        Calendar calendar = Calendar.getInstance();
                        calendar.set(year, month, dayOfMonth);
                        selectedDate = calendar.getTime();
                        Log.v(TAG, "selectedDate : " + selectedDate);

                        selectAfter();

                        if (getWindow() != null) {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        }
                    }
                }, year, month, dayOfMonth);

                // Tries to open the picker on its year list by clicking the header year view,
                // found by a platform id whose name differs from API level M on. If the id or view
                // is absent, nothing is clicked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int datePickerYearId = Resources.getSystem().getIdentifier("date_picker_header_year", "id", "android");
                        View datePickerYear = dialog.getDatePicker().findViewById(datePickerYearId);
                        if (datePickerYear != null) {
                            datePickerYear.performClick();
                        }
                    } else {
                        int datePickerYearId = Resources.getSystem().getIdentifier("date_picker_year", "id", "android");
                        View datePickerYear = dialog.getDatePicker().findViewById(datePickerYearId);
                        if (datePickerYear != null) {
                            datePickerYear.performClick();
                        }
                    }
                }

                // Caps selection at the time of this tap, so no future date can be picked and
                // getAge never goes below zero.
                dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());

                if (!activity.isFinishing()) {
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dialog.show();
                }
            }
        });
    }

    private void selectAfter() {
        // Does nothing until a date is chosen, so a call from onConfigurationChanged before any
        // pick keeps the initial look.
        if (selectedDate == null) { return; }

        int color = Color.parseColor("#fd5338");
        findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_line")).setBackgroundColor(color);

        TextView text = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_text"));
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        String dateText = dateFormat.format(selectedDate);
        text.setText(dateText);

        findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_button")).setBackgroundColor(color);

        TextView smallText = (TextView) findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_tos_cpp_age_text_small"));
        smallText.setVisibility(View.VISIBLE);
    }

    @Override
    public void dismiss() {
        // After this, initViews and selectAfter would dereference a null activity, so the instance
        // must not be shown or reconfigured again.
        adultAge = 0;
        selectedAge = 0;
        activity = null;
        listener = null;
        super.dismiss();
    }

    /**
     * This is not a framework override: the owner must call it on a configuration change, and only
     * before dismiss.
     */
    public void onConfigurationChanged() {
        initViews();
        selectAfter();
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

        // The stored flags are reapplied only when focus is gained.
        if (hasFocus) {
            Window window = getWindow();
            if (window != null) {
                View view = window.getDecorView();
                if (view != null) {
                    view.setSystemUiVisibility(systemUiVisibility);
                }
            }
        }
    }
}
