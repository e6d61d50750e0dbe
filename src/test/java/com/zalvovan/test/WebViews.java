package com.zalvovan.test;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Web view test helpers: the events a listener got, and the web view of the dialog shown. */
public final class WebViews {
    private WebViews() {
    }

    /** Records the events of a web view. */
    public static final class Events implements OnWebViewEventListener {
        private final List<WebViewState> states = new ArrayList<>();
        private final List<WebViewResult> results = new ArrayList<>();

        @Override
        public synchronized void onEvent(WebViewState state, WebViewResult result) {
            states.add(state);
            results.add(result);
        }

        public synchronized boolean has(WebViewState state) {
            return states.contains(state);
        }

        public synchronized List<WebViewState> states() {
            return new ArrayList<>(states);
        }

        /** The result of the last event in the state. */
        public synchronized WebViewResult result(WebViewState state) {
            return results.get(states.lastIndexOf(state));
        }

        @Override
        public synchronized String toString() {
            return states + " " + results;
        }
    }

    /** The visible web view of the latest dialog. */
    public static android.webkit.WebView shownWebView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return find(dialog.getWindow().getDecorView());
    }

    private static android.webkit.WebView find(View view) {
        if (view instanceof android.webkit.WebView && view.getVisibility() == View.VISIBLE) {
            return (android.webkit.WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.webkit.WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
