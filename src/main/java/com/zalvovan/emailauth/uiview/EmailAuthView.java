/*
 * Binds the controls of the email authentication layout inside an EmailAuthDialog and exposes
 * setters for page state, which the dialog passes to its WebView clients. initView must run after
 * the dialog's content view is set: it looks each control up by resource name, logs a warning and
 * leaves the field null when one is missing, and every setter checks for null, so a trimmed layout
 * turns those calls into no-ops. The close and back buttons and the error view turn taps into
 * WebView navigation, a reload, or a cancel Response routed back through the dialog.
 */
package com.zalvovan.emailauth.uiview;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.emailauth.Response;
import com.zalvovan.util.Utils;

public class EmailAuthView {
    private static final String TAG = EmailAuthView.class.getCanonicalName();
    private EmailAuthDialog dialog;

    private Button closeButton;
    private Button backButton;
    private TextView titleTextView;
    private ProgressBar progressBar;
    private FrameLayout inProgressFrame;
    private FrameLayout webViewFrame;
    private View errorView;

    /**
     * Only stored and read back here; nothing in this class sets it from page events or acts on
     * its value.
     */
    private boolean isError = false;

    public EmailAuthView(EmailAuthDialog dialog) {
        this.dialog = dialog;
    }

    // WebChromeClient
    public void changeProgress (int progress) {
        // Progress is ignored while the bar is hidden, so a value that arrives after
        // setProgressBarVisibility hides the bar leaves it unchanged.
        if (null != progressBar) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setProgress(progress);
            }
        }
    }

    public void close (final Response response) {
        if (null != dialog) {
            dialog.close(response);
        }
    }

    public boolean getIsError () {
        return isError;
    }

    /**
     * Expects the dialog's content view to be set and the WebView built; ids are resolved by name
     * at run time through Utils.getViewId with the dialog's context.
     */
    public void initView (final WebView webView, final Context resourceContext) {
        // CloseBtn.
        closeButton =  (Button) dialog.findViewById(Utils.getViewId(dialog.getContext(), "nm_email_auth_close"));
        if (null == closeButton) {
            Log.w(TAG, "nm_email_auth_close is not found. nm_email_auth_authenticate_view.xml is modified?");
        } else {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on close reports a cancel with code -1, the same result the dialog
                    // sends for the hardware back key.
                    Response response = new Response();
                    response.resultCode = -1;
                    response.resultMessage = "user cancel";

                    close(response);
                }
            });
        }

        // BackBtn.
        backButton =  (Button) dialog.findViewById(Utils.getViewId(dialog.getContext(), "nm_email_auth_back"));
        if (null == backButton) {
            Log.w(TAG, "nm_email_auth_back is not found. nm_email_auth_authenticate_view.xml is modified?");
        } else {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Mirrors the hardware back key: page history first, then a cancel result and
                    // close.
                    if(webView != null && webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        Response response = new Response();
                        response.resultCode = -1;
                        response.resultMessage = "user cancel";

                        close(response);
                    }
                }
            });
        }

        // Title.
        titleTextView = (TextView) dialog.findViewById(Utils.getViewId(dialog.getContext(), "nm_email_auth_title"));
        if (null == titleTextView) {
            Log.w(TAG, "nm_email_auth_title is not found. nm_email_auth_authenticate_view.xml is modified?");
        }

        // ProgressBar.
        progressBar = (ProgressBar) dialog.findViewById(Utils.getViewId(dialog.getContext(), "nm_email_auth_progressbar"));
        if (null == progressBar) {
            Log.w(TAG, "nm_email_auth_progressbar is not found. nm_email_auth_authenticate_view.xml is modified?");
        }

        // InProgress FrameLayout.
        inProgressFrame = (FrameLayout) dialog.findViewById(Utils.getViewId(dialog.getContext(), "nm_email_auth_inprogress_frame"));
        if (null == inProgressFrame) {
            Log.w(TAG, "nm_email_auth_inprogress_frame is not found. nm_email_auth_authenticate_view.xml is modified?");
        }

        // WebView in FrameLayout.
        webViewFrame = (FrameLayout) dialog.findViewById(Utils.getViewId(dialog.getContext(), "nm_email_auth_webview_frame"));
        if (null == webViewFrame) {
            Log.w(TAG, "nm_email_auth_webview_frame is not found. nm_email_auth_authenticate_view.xml is modified?");
        } else {
            if (null != webView) {
                // A view can have only one parent, so the WebView is detached from any other
                // container first; adding it at index 0 places it beneath the frame's other
                // children in drawing order.
                ViewParent webViewParent = webView.getParent();
                if (null != webViewParent) {
                    if (webViewParent != webViewFrame) {
                        ((ViewGroup) webViewParent).removeView(webView);
                    }
                }

                webViewFrame.addView(webView, 0);
            }
        }

        // ErrorView FrameLayout.
        errorView = dialog.findViewById(Utils.getViewId(dialog.getContext(), "nm_email_auth_error_layout"));
        if (null == errorView) {
            Log.w(TAG, "nm_email_auth_error_layout is not found. nm_email_auth_authenticate_view.xml is modified?");
        } else {
            // Only when the error view has a TextView as its second child is that text replaced
            // with the localized network error string from resourceContext; an empty string or a
            // missing resource keeps the laid-out text.
            if (((ViewGroup) errorView).getChildCount() >= 2) {
                View childView = ((ViewGroup) errorView).getChildAt(1);
                if (null != childView && childView instanceof TextView && null != resourceContext) {
                    try {
                        String networkErrorText = resourceContext.getString(Utils.getStringId(resourceContext, "nm_uiview_network_error"));
                        if (!TextUtils.isEmpty(networkErrorText)) {
                            ((TextView) childView).setText(networkErrorText);
                        }
                    } catch (Resources.NotFoundException notFound) {
                        notFound.printStackTrace();
                    }
                }
            }
            // Tapping the error view reloads the current page in the WebView.
            errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != webView) {
                        webView.reload();
                    }
                }
            });
        }
    }

    public void setErrorViewVisibility (int visibility) {
        if (null != errorView) {
            errorView.setVisibility(visibility);
        }
    }

    public void setInProgressVisibility(int visibility) {
        if (null != inProgressFrame) {
            inProgressFrame.setVisibility(visibility);
        }
    }

    public void setIsError (boolean isError) {
        this.isError = isError;
    }

    /**
     * Resetting to 0 before changing visibility means a newly shown bar starts empty rather than
     * at the previous page's progress.
     */
    public void setProgressBarVisibility (int visibility) {
        if (null != progressBar) {
            progressBar.setProgress(0);
            progressBar.setVisibility(visibility);
        }
    }

    // WebViewClient, WebChromeClient
    public void setTitleText (final String title) {
        // Null and empty titles both clear the title text.
        if (null != this.titleTextView) {
            this.titleTextView.setText(TextUtils.isEmpty(title) ? "" : title);
        }
    }

    public void setWebViewFrameVisibility (int visibility) {
        if (null != webViewFrame) {
            webViewFrame.setVisibility(visibility);
        }
    }
}
