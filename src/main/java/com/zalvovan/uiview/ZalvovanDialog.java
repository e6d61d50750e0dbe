/*
 * Dialog with no title and a transparent window background. When Configuration.IS_CLEAR_FULLSCREEN
 * is set, it shows full screen but leaves full screen while the soft keyboard appears to be open.
 * calculateSize runs from onCreate and from the public onConfigurationChanged and onResume
 * methods. It sets the fullscreen flag and registers a layout listener on the decor view. On each
 * global layout, that listener compares the visible display frame with the root view height and
 * switches between keyboradOn and keyboardOff.
 */
package com.zalvovan.uiview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.zalvovan.Configuration;
import com.zalvovan.Log;

/**
 * 사이즈별 공통적용 Dialog (백그라운드 반투명 처리를 위해 사용)
 *
 * @deprecated 해당 class 는 deprecated 될 예정입니다.
 */
@Deprecated
public class ZalvovanDialog extends Dialog {

	private String TAG = ZalvovanDialog.class.getSimpleName();

	public ZalvovanDialog(Context context) {
		super(context);
	}

	public ZalvovanDialog(Context context, int theme) {
		super(context, Configuration.UIVIEW_DEFAULT_THEME );
	}

	/**
	 * Returns early with an error log, leaving the window flags untouched, when the setting is off
	 * or the window, decor view or observer is missing.
	 */
	private void calculateSize() {
		if (!Configuration.IS_CLEAR_FULLSCREEN ) {
			Log.e(TAG, "Configuration.IS_CLEAR_FULLSCREEN is changed : false" );
			return;
		}

		Window window = getWindow();
		if( window == null ) {
			Log.e(TAG, "window is null" );
			return;
		}

		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		final View decordView = window.getDecorView();
		if( decordView == null ) {
			Log.e(TAG, "decordView is null" );
			return;
		}

		ViewTreeObserver viewTreeObserver = decordView.getViewTreeObserver();
        if( viewTreeObserver == null ) {
        	Log.e(TAG, "decordView is null" );
            return;
        }

		ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				Rect rt = new Rect();
				decordView.getWindowVisibleDisplayFrame(rt);

				int screenheight = decordView.getRootView().getHeight();
				int rectBottom = rt.bottom;
				// The height of the root view below the visible frame is taken as the keyboard's
				// height.
				int keypadheight = screenheight - rectBottom;

				// Treats more than 15% of the root height as an open keyboard: with a height of
				// 2000 and a bottom of 1400, 600 exceeds 300 and keyboradOn runs, while a bottom
				// of 1950 leaves 50 and keyboardOff runs.
				if( keypadheight > screenheight * 0.15) {
					keyboradOn();
				} else {
					keyboardOff();
				}
			}
		};

        try {
            viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener);
        } catch( IllegalStateException e ) {
            e.printStackTrace();
        }
	}

	private void keyboardOff() {
    	Window window = this.getWindow();
    	if( window == null ) {
			Log.e(TAG, "window is null" );
    		return;
    	}

    	window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Clearing and then setting restores the fullscreen flag after keyboradOn removed it.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

	private void keyboradOn() {
    	Window window = this.getWindow();
    	if( window == null ) {
			Log.e(TAG, "window is null" );
    		return;
    	}

        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Lets the window resize around the keyboard while it is not full screen.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
    }

	/**
     * 화면 방향 변경 시 호출
     */
    public void onConfigurationChanged() {
		calculateSize();
    }

    /**
     * 기본 dialog title 삭제 및 화면 Resize
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before any content is set on the dialog. The transparent drawable then shows
		// whatever is behind the dialog around its content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		calculateSize();
	}

	public void onResume() {
		calculateSize();
	}
}
