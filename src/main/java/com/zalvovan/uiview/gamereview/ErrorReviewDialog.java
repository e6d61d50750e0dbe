/*
 * Shows an error dialog whose layout, round layout view and confirm button are looked up by
 * resource name at runtime through Utils. onCreate sets the content view first, then checks for
 * the round layout and wires the confirm button. A missing view only logs a warning. The confirm
 * button cancels and then dismisses, and dismiss clears the stored activity.
 */
package com.zalvovan.uiview.gamereview;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalvovan.Log;
import com.zalvovan.util.Utils;

/**
 * 앱평 작성 화면을 보여줄 때 예외상황이 발생했을 때 관련 화면 처리 담당.
 *
 */

public class ErrorReviewDialog extends GameReviewBaseDialog {
    private final static String TAG = ErrorReviewDialog.class.getName();
    /**
     * Used only to reach the application context for resource lookups; it is nulled in dismiss, so
     * lookups must happen before that.
     */
    private Activity activity = null;

    /**
     * 다이얼로그 생성자
     *
     * @param activity 다이얼로그를 붙일 액티비티
     * @param themeId  다이얼로그 테마
     */
    public ErrorReviewDialog(Activity activity, int themeId) {
        super(activity, themeId);
        this.activity = activity;
    }

    /**
     * nm_gamereview_error.xml에서 닫기 View를 초기화한다.
     * <ul>
     * <li>확인 버튼 클릭시 다이얼로그를 닫는다.</li>
     * </ul>
     */
    private void initCloseButton() {
        Button errorConfirm = (Button) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "nm_gamereview_error_confirm"));
        // Without the button the dialog shows with no confirm handler.
        if (errorConfirm == null) {
            Log.w(TAG, "nm_gamereview_error_confirm is not found. nm_gamereview_error.xml is modified?");
            return;
        }
        errorConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
                dismiss();
            }
        });
    }

    /**
     * nm_gamereview_error.xml에서 라운드 뷰를 초기화한다.
     */
    private void initRoundLayout() {
        View roundLayout = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_gamereview_error_round_layout"));
        if (roundLayout == null) {
            Log.w(TAG, "nm_gamereview_error_round_layout is not found. nm_gamereview_error.xml is modified?");
        }
    }

    @Override
    public void dismiss() {
        // Drops the activity reference so the closed dialog no longer holds it.
        activity = null;
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the init calls, or findViewById returns null and they only log
        // warnings.
        setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_gamereview_error"));

        initRoundLayout();
        initCloseButton();
    }
}
