package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.zalvovan.uiview.GameReviewViewConfiguration;
import com.zalvovan.uiview.ReviewUtil;

/**
 * Base of the game review dialogs: a title-less dialog over a dimmed background that keeps the
 * system bars of the game's activity.
 */
public class GameReviewBaseDialog extends Dialog {

    protected GameReviewViewConfiguration viewConfiguration;

    public GameReviewBaseDialog(Activity activity, int themeId) {
        this(activity, themeId, null);
    }

    public GameReviewBaseDialog(Activity activity, int themeId, GameReviewViewConfiguration viewConfiguration) {
        super(activity, themeId);
        this.viewConfiguration = viewConfiguration;

        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#b3000000")));
            ReviewUtil.INSTANCE.setSystemBarsVisibility(window, ReviewUtil.INSTANCE.getSystemBarsVisibility(activity.getWindow()));
        }
    }
}
