/*
 * Shows the reward screen of the game review, using text and a background bitmap from a
 * ReviewInformation. onCreate inflates the layout "nm_gamereview_view" by name and runs the init
 * steps in order. Each step looks up its view by name; if the view is missing it logs a warning
 * and returns, so only that step is skipped. Title, description and button text share one sizing
 * rule: split on newlines, measure the widest line at the current size, use a fixed dp size if it
 * fits, otherwise scale it down in proportion. For Arabic locales the title and description are
 * right-aligned. dismiss drops the activity reference.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.util.Utils;

public class RewardReviewDialog extends GameReviewBaseDialog {

    private static final String TAG = RewardReviewDialog.class.getName();
    /**
     * Used for the application context in every init step; dismiss sets it to null, so these steps
     * depend on running before dismiss.
     */
    private Activity activity;
    GameReview.ReviewInformation reviewInfo;

    public RewardReviewDialog(Activity activity, int themeResId, GameReview.ReviewInformation reviewInfo) {
        super(activity, themeResId);
        this.activity = activity;
        this.reviewInfo = reviewInfo;
    }

    /**
     * Hides the ask layout and shows the single confirm button in its place; a click cancels and
     * then dismisses the dialog.
     */
    private void initButtons() {
        Context context = activity.getApplicationContext();

        LinearLayout askLayout = (LinearLayout) findViewById(Utils.getViewId(context, "nm_gamereview_ask"));
        // Returning here also skips the confirm-button setup, so the dialog is left with no
        // confirm handler.
        if (askLayout == null) {
            Log.w(TAG, "nm_gamereview_ask is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        askLayout.setVisibility(View.GONE);

        Button confirmButton = (Button) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_confirm"));
        if (confirmButton == null) {
            Log.w(TAG, "nm_gamereview_confirm is not found. nm_gamereview_view.xml is modified?");
            return;
        }

        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
                dismiss();
            }
        });

        // With empty buttonClose the button keeps the text and size from the layout.
        if (TextUtils.isEmpty(reviewInfo.buttonClose)) {
            Log.d(TAG, "buttonClose is null");
            return;
        }

        // The split matches real newline characters only. Literal backslash-n sequences are turned
        // into line breaks later, when the text is set, so they add no lines here and their
        // segments are measured as one line.
        String[] titleSplit = reviewInfo.buttonClose.split("\\\n");
        float titleTextSize = confirmButton.getTextSize();
        Paint titlePaint = confirmButton.getPaint();
        float titleMaxUsedWidth = 0;
        float titleAvailableWidth = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_width"));
        for (int i = 0; i < titleSplit.length; ++i) {
            float titleUsedWidth = titlePaint.measureText(titleSplit[i]);
            if (titleMaxUsedWidth < titleUsedWidth) {
                titleMaxUsedWidth = titleUsedWidth;
            }
        }

        // If the text fits, it is 21dp for one line or 18dp for several. If not, the size is
        // scaled so the widest line fills the width: 48px text, 600px available and a widest line
        // of 800px gives 36px. That result is capped at 18dp only when there are exactly 4 lines.
        if (titleMaxUsedWidth <= titleAvailableWidth) {
            if (titleSplit.length < 2) {
                titleTextSize = Utils.dpToPixel(21, context);
            } else {
                titleTextSize = Utils.dpToPixel(18, context);
            }
        } else {
            titleTextSize = titleTextSize * titleAvailableWidth / titleMaxUsedWidth;

            if (titleSplit.length == 4) {
                float titleMinTextSize = Utils.dpToPixel(18, context);
                if (titleMinTextSize < titleTextSize) {
                    titleTextSize = titleMinTextSize;
                }
            }
        }

        // Turns literal "\n" sequences into the platform line separator and trims surrounding
        // whitespace.
        String title = reviewInfo.buttonClose.replace("\\n", System.getProperty("line.separator")).trim();

        // PX units are needed because both dpToPixel and getTextSize already give pixels.
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        confirmButton.setText(title);
    }

    /**
     * Uses the same sizing as the button, but with its own width dimension and limits. Text that
     * fits is 18dp for fewer than 4 lines and 12dp otherwise. Text that overflows is scaled, and
     * then capped at 12dp only when there are exactly 4 lines.
     */
    private void initDescriptionView() {
        Context context = activity.getApplicationContext();

        TextView descView = (TextView) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_description"));
        if (descView == null) {
            Log.w(TAG, "nm_gamereview_description is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        if (TextUtils.isEmpty(reviewInfo.rewardDesc)) {
            Log.d(TAG, "rewardDesc is null");
            return;
        }

        String[] titleSplit = reviewInfo.rewardDesc.split("\\\n");
        float titleTextSize = descView.getTextSize();
        Paint titlePaint = descView.getPaint();
        float titleMaxUsedWidth = 0;
        float titleAvailableWidth = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_description_width"));
        for (int i = 0; i < titleSplit.length; ++i) {
            float titleUsedWidth = titlePaint.measureText(titleSplit[i]);
            if (titleMaxUsedWidth < titleUsedWidth) {
                titleMaxUsedWidth = titleUsedWidth;
            }
        }

        if (titleMaxUsedWidth <= titleAvailableWidth) {
            if (titleSplit.length < 4) {
                titleTextSize = Utils.dpToPixel(18, context);
            } else {
                titleTextSize = Utils.dpToPixel(12, context);
            }
        } else {
            titleTextSize = titleTextSize * titleAvailableWidth / titleMaxUsedWidth;

            if (titleSplit.length == 4) {
                float titleMinTextSize = Utils.dpToPixel(12, context);
                if (titleMinTextSize < titleTextSize) {
                    titleTextSize = titleMinTextSize;
                }
            }
        }
        descView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);

        // Reduces the locale to its language part, so "ar_SA" becomes "ar-SA" and then "ar".
        String locale = reviewInfo.locale;
        if (!TextUtils.isEmpty(locale)) {
            locale = locale.replace("_", "-");
            locale = locale.split("-")[0];
        }
        if (!TextUtils.isEmpty(locale) && locale.equalsIgnoreCase("ar")) {
            float marginRight = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_description_margin_right"));
            // The cast assumes descView's parent is a RelativeLayout. The left margin is moved to
            // the right side and the text is aligned right.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) descView.getLayoutParams();
            params.leftMargin = 0;
            params.rightMargin = (int) marginRight;
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            descView.setLayoutParams(params);
            descView.setGravity(Gravity.RIGHT);
        }
        descView.setText(reviewInfo.rewardDesc.replace("\\n", System.getProperty("line.separator")).trim());
    }

    /**
     * When bgImgBitmap is null, the ImageView keeps whatever drawable the layout gives it.
     */
    private void initImageView() {
        View backgroundView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_background"));
        if (backgroundView == null) {
            Log.w(TAG, "nm_gamereview_background is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        ImageView image = (ImageView) backgroundView;

        Bitmap bitmap = reviewInfo.bgImgBitmap;
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        }
    }

    /**
     * Only checks that the view exists and logs if it is absent; nothing else is changed.
     */
    private void initRoundLayout() {
        View roundLayoutView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_round_layout"));
        if (roundLayoutView == null) {
            Log.w(TAG, "nm_gamereview_round_layout is not found. nm_gamereview_view.xml is modified?");
            return;
        }
    }

    /**
     * Title sizing uses its own width dimension. Text that fits is 28dp for fewer than 3 lines and
     * 18dp otherwise, so two fitting lines get 28dp. Text that overflows is scaled, and then
     * capped at 18dp only when there are exactly 3 lines.
     */
    private void initTitleView() {
        Context context = activity.getApplicationContext();

        TextView titleView = (TextView) findViewById(Utils.getResourceId(context, "id", "nm_gamereview_title"));
        if (titleView == null) {
            Log.w(TAG, "nm_gamereview_title is not found. nm_gamereview_view.xml is modified?");
            return;
        }
        if (TextUtils.isEmpty(reviewInfo.rewardTitle)) {
            Log.d(TAG, "rewardTitle is null");
            return;
        }

        String[] titleSplit = reviewInfo.rewardTitle.split("\\\n");
        float titleTextSize = titleView.getTextSize();
        Paint titlePaint = titleView.getPaint();
        float titleMaxUsedWidth = 0;
        float titleAvailableWidth = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_title_width"));
        for (int i = 0; i < titleSplit.length; ++i) {
            float titleUsedWidth = titlePaint.measureText(titleSplit[i]);
            if (titleMaxUsedWidth < titleUsedWidth) {
                titleMaxUsedWidth = titleUsedWidth;
            }
        }

        if (titleMaxUsedWidth <= titleAvailableWidth) {
            if (titleSplit.length < 3) {
                titleTextSize = Utils.dpToPixel(28, context);
            } else {
                titleTextSize = Utils.dpToPixel(18, context);
            }
        } else {
            titleTextSize = titleTextSize * titleAvailableWidth / titleMaxUsedWidth;

            if (titleSplit.length == 3) {
                float titleMinTextSize = Utils.dpToPixel(18, context);
                if (titleMinTextSize < titleTextSize) {
                    titleTextSize = titleMinTextSize;
                }
            }
        }
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);

        String locale = reviewInfo.locale;
        if (!TextUtils.isEmpty(locale)) {
            locale = locale.replace("_", "-");
            locale = locale.split("-")[0];
        }
        // For Arabic the title is also pinned to the bottom of its parent, with gravity right and
        // bottom.
        if (!TextUtils.isEmpty(locale) && locale.equalsIgnoreCase("ar")) {
            float marginRight = context.getResources().getDimension(Utils.getResourceId(context, "dimen", "nm_gamereview_title_margin_right"));
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            params.leftMargin = 0;
            params.rightMargin = (int) marginRight;
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            titleView.setLayoutParams(params);
            titleView.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        }
        titleView.setText(reviewInfo.rewardTitle.replace("\\n", System.getProperty("line.separator")).trim());
    }

    /**
     * Clearing activity before super.dismiss() means the dialog holds no reference to the Activity
     * once closed.
     */
    @Override
    public void dismiss() {
        activity = null;

        super.dismiss();
    }

    /**
     * setContentView must come before the init steps, because each one uses findViewById on the
     * inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = activity.getApplicationContext();

        setContentView(Utils.getLayoutId(context, "nm_gamereview_view"));

        initRoundLayout();
        initImageView();
        initTitleView();
        initDescriptionView();
        initButtons();
    }
}
