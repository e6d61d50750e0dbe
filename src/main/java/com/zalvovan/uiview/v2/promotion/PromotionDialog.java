/*
 * Shows a list of promotion entries in a dialog, one at a time, after sorting them by ascending
 * priority. Entries whose webViewTypeCd is not "0" each get their own WebView, and all of them
 * start loading at creation. Entries of type "0" share one scrollable layout of bitmaps decoded
 * from cached HTML. currentIndex is the shared cursor into promotionList, viewList,
 * viewLoadErrorList and trackingIdList, which are kept parallel by index. close() moves the cursor
 * to the next entry through showNextWebView; on the last entry closeAll notifies the listener and
 * dismisses, while checkUrlLoading and the image click handler turn links into deep links,
 * intents, JavaScript callbacks or log events.
 */
package com.zalvovan.uiview.v2.promotion;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.LocaleList;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.analytics.ReferralReceiver;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.uiview.v2.Promotion;
import com.zalvovan.uiview.v2.PromotionViewConfiguration;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The owner is expected to forward onPause, onResume, onConfigurationChanged and
 * sendPurchaseResult to this dialog. The dialog ends itself through close() or closeAll(); the
 * constructor only stores inputs, and all views are built in onCreate.
 */
public class PromotionDialog extends Dialog {
	private static final String TAG = PromotionDialog.class.getName();

	/**
	 * Sorted in place by the constructor. Slot i pairs with slot i of viewList, viewLoadErrorList
	 * and trackingIdList, and currentIndex walks it from 0 upward.
	 */
	private List<JSONObject> promotionList;

	private LinearLayout imageViewLayout;
	private ScrollView imageViewScrollView;
	/**
	 * Bitmaps decoded for the image layout. clearImageViewData recycles every one, so no ImageView
	 * may still draw them once the data is cleared.
	 */
	private List<Bitmap> currentBitmap;
	private List<ImageView> currentImageView;
	/**
	 * Output of checkHeapSize, read right afterwards as BitmapFactory inSampleSize. After a
	 * passing check it holds the sampling value that was passed in; after a failing check it holds
	 * 1, or 2 when the half-size retry fits.
	 */
	private int bitmapSamplingValue;
	private String playerID;

	/**
	 * URLs whose last load finished in error. onPageFinished adds them, a clean load or an
	 * error-view tap removes them, and showCurrentView compares the front WebView's URL against
	 * this list to choose the error layout.
	 */
	private List<String> errorPromotionUrlList;

	private View errorView;

	public static final String COMMONWEBSHOP_SCHEME = "commonwebshop";
	public static final String PROMOTION_SCHEME = "promotion";

	public static final String DEEPLINK_PATH = "/deeplink";

	/**
	 * Extra height, as a percent of mainView, that image content must exceed before the scroll
	 * hint appears. It is used when the session supplies no numeric scrollablePercent.
	 */
	private final int DEFAULT_DOWN_UI_PERCENT = 35;

	private Activity activity;
	private Context context;
	private WebView linkWebView;
	private FrameLayout linkWebViewFrame;
	private WebChromeClient webChromeClient;
	private WebViewClient webViewClient;
	/**
	 * Load state per entry, indexed like viewList. WebViewClient callbacks write it through
	 * setCurrentViewState; views not in viewList have no slot.
	 */
	private List<ViewState> viewLoadErrorList = new ArrayList<ViewState>();
	/**
	 * Index of the entry in front. Only showNextWebView advances it, and close() calls that only
	 * while more entries remain, so it never passes the last index.
	 */
	private int currentIndex = 0;
	private UIView.UIViewListener uiViewListener;
	private String gameUrl;
	/**
	 * True while a WebView, or the link WebView, is in front. onPageFinished swaps to the error
	 * layout only when this is set.
	 */
	private boolean isErrorViewEnable = false;

	/**
	 * Set after the last entry has been closed, so later close() calls return early instead of
	 * calling closeAll and the listener again.
	 */
	private boolean closeCallbackOnceFlag = false;

	// FrameLayout에 현재 보여지는 뷰 새로 생성된 뷰 담아두고...
	private FrameLayout webViewLayout;
	/**
	 * Holds a WebView custom view (such as full-screen video) between onShowCustomView and
	 * onHideCustomView. initWebViewLayout re-parents it into each new layout.
	 */
	private FrameLayout fullScreenView; // for video

	/**
	 * Passed unchanged into every PromotionLog popup event.
	 */
	private int webViewLocation;
	private TextView titleTextView;
	private TextView doNotShowTodayTextView;
	private RelativeLayout checkBoxLayout;
	private CheckBox checkBox;
	private Button closeButton;
	private View mainView;
	private LinearLayout titlebarLayout;
	private Button floatingBackButton;

	private ProgressBar progressBar;

	private LinearLayout controllerLayout;
	private ImageButton backPressedButton;
	private ImageButton forwardButton;
	private ImageButton refreshButton;
	private ImageButton stopButton;
	private ImageButton browserButton;
	private ImageButton shareButton;

	private PromotionViewConfiguration configuration;

	/**
	 * Becomes true when an image link opens the in-dialog link WebView, and stays true until
	 * close(). Many handlers read it to act on the link WebView instead of the current entry when
	 * the entry is an image entry.
	 */
	private boolean isShowLinkWebView = false;
	/**
	 * Asks the next onPageFinished for the link WebView to clear its history once, so Back cannot
	 * return to a page from an earlier link.
	 */
	private boolean isClearLinkViewHistory = false;

	/**
	 * Cutout data captured by the insets listener on API 28 and above. checkWindowInsets forwards
	 * it to pages only after this flag becomes true.
	 */
	private boolean savedDisplayCutout = false;
	private int savedSafeInsetTop;
	private int savedSafeInsetBottom;
	private int savedSafeInsetLeft;
	private int savedSafeInsetRight;
	private int savedOrientation;
	private List<Rect> savedBoundingRect;

	/**
	 * Rebuilt by initPromotionViews. WebView entries hold their own WebView, while every image
	 * entry holds the same imageViewLayout instance.
	 */
	private List<View> viewList;

	/**
	 * One random id per entry: a UUID without hyphens, uppercased, giving 32 hex characters. It is
	 * sent with every log event and with the purchase URI for that entry.
	 */
	private List<String> trackingIdList;

	/**
	 * Matches "http" or "https"; checkValidProtocol uses the last match in a URL.
	 */
	private Pattern protocolPattern;

	/**
	 * JavaScript function name taken from the most recent /purchase link. sendPurchaseResult calls
	 * it later and does nothing while it is empty.
	 */
	private String purchaseCallback;

	/**
	 * Context whose resources use the default locale, set by modifyResourcesLocale in onCreate.
	 * Until then it is null, and every localized-text lookup is skipped.
	 */
	private Context resourceContext;

	/**
	 * The host activity's system UI flags, captured in the constructor. They are restored on focus
	 * gain when the immersive mode is NONE, and their LAYOUT_FULLSCREEN bit gates all cutout
	 * handling.
	 */
	private int systemUiVisibility;

	/**
	 * Set by onReceivedError for the link WebView and consumed by its next onPageFinished. The
	 * link WebView has no viewLoadErrorList slot, so this flag carries its failure instead.
	 */
	private boolean isImageLinkWebViewError = false;

	public PromotionDialog(Activity activity, int webViewLocation, int promotionWebViewTheme,
						   List<JSONObject> promotionList, String gameUrl, String playerId,
						   PromotionViewConfiguration configuration,
						   UIView.UIViewListener listener) {
		// Window features must be requested before any content view is set, so the title feature
		// is dropped here rather than in onCreate.
		super(activity, promotionWebViewTheme);

		Window dialogWindow = getWindow();
		if (dialogWindow != null) {
			dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
			// Semi-transparent black backdrop behind the dialog content.
			dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#b3000000")));
			dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		}

		this.activity = activity;
		context = activity.getApplicationContext();
		uiViewListener = listener;
		this.gameUrl = gameUrl;
		this.webViewLocation = webViewLocation;
		playerID = playerId;
		this.configuration = configuration;

		// "https{0,1}" matches both "http" and "https" as one group.
		protocolPattern = Pattern.compile("https{0,1}");

		bitmapSamplingValue = 1;
		currentBitmap = new ArrayList<Bitmap>();
		currentImageView = new ArrayList<ImageView>();
		errorPromotionUrlList = new ArrayList<String>();
		viewList = new ArrayList<View>();
		trackingIdList = new ArrayList<String>();
		
		this.promotionList = promotionList;

		// Copies the activity's system UI flags onto the dialog window so that showing the dialog
		// keeps the same bar state as the game screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
			dialogWindow.getDecorView().setSystemUiVisibility(systemUiVisibility);
		}

		// Collections.sort is stable, so entries with equal priority keep their input order. A
		// missing priority sorts as 0.
		Collections.sort(this.promotionList, new PromotionPriorityCompare());
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void callJSCutout() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return;
		}

		View currView = getCurrentView();
		if (currView == null) {
			Log.w(TAG, "callJSCutout : current view is null");
			return;
		}

		if (currView instanceof WebView) {
			final WebView webView = (WebView)currView;
			// The callback receives the result JSON-encoded, so a defined function arrives as the
			// quoted string "function", quotes included.
			webView.evaluateJavascript("typeof setCutout", new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String value) {
					if (!TextUtils.isEmpty(value) && value.equalsIgnoreCase("\"function\"")) {
						if (webView != null) {
							webView.evaluateJavascript("setCutout(" + getJsonString() + ")", null);
						}
					}
					else {
						Log.d(TAG, "not defined Cutout function");
					}
				}
			});

		}

		if (isShowLinkWebView && linkWebView != null && linkWebView.getVisibility() == View.VISIBLE) {
			linkWebView.evaluateJavascript("typeof setCutout", new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String value) {
					if (!TextUtils.isEmpty(value) && value.equalsIgnoreCase("\"function\"")) {
						if (linkWebView != null) {
							linkWebView.evaluateJavascript("setCutout(" + getJsonString() + ")", null);
						}
					}
					else {
						Log.d(TAG, "not defined Cutout function");
					}
				}
			});
		}
	}

	/**
	 * Shows the scroll hint when image content is taller than (100 + percent)% of mainView. For
	 * example, a 1000 px mainView with the default 35 gives a limit of 1350, so a 1400 px image
	 * shows the hint and a 1300 px image does not. It never hides the hint itself.
	 */
	private void checkDownUiVisible(int scaledHeight) {
		if (mainView == null) {
			Log.e(TAG, "mainView is null");
			return;
		}

		int mainViewHeight = mainView.getHeight();

		Log.i(TAG, "contentViewHeight : "+scaledHeight+"\nmainViewHeight : "+mainViewHeight);

		// A non-numeric session value is caught and the default of 35 is kept.
		String percent = SessionImpl.getInstance().getUrl("scrollablePercent");
		int pValue = DEFAULT_DOWN_UI_PERCENT;
		if (!TextUtils.isEmpty(percent)) {
			try {
				pValue = Integer.parseInt(percent);
				Log.v(TAG, "scrollablePercent from GMC2 : "+pValue);
			}
			catch(NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// Adds 100 to turn the percentage of extra height into a percentage of the full height.
		pValue += 100;

		int adjustMainViewSize = mainViewHeight * pValue / 100;
		Log.i(TAG, "adjustMainViewSize : "+adjustMainViewSize);

		if (scaledHeight > adjustMainViewSize) {
			setDownUiVisibility(View.VISIBLE);
		}
	}

	/**
	 * Estimates, in MB, whether decoding an ARGB image at the given sample size fits under 90% of
	 * the max heap, and writes the sample size to use into bitmapSamplingValue. Example: a
	 * 2000x4000 image at sample 1 is 30 MB; with 40 MB in use and a 64 MB cap (57 after the cut),
	 * 70 >= 57 fails. The half-size retry adds 7 MB to get 47 < 57, so it returns true with
	 * sampling 2.
	 */
	private boolean checkHeapSize(int originWidth, int originHeight, int samplingValue) {
		// A zero sample size comes from images smaller than the screen; it is treated as 1, which
		// also prevents a division by zero below.
		if (samplingValue == 0) {
			samplingValue = 1;
		}

		long maxHeapSize = Runtime.getRuntime().maxMemory()/(1024*1024);
		long currentHeapSize = Runtime.getRuntime().totalMemory()/(1024*1024);

		// bitmap RGB_8888 기준 width * height * 4byte
		long imageSize = (originWidth / samplingValue) * (originHeight / samplingValue) * 4/(1024*1024);

		// AndroidSDK 2.3 이하라면 Native Heap 사용량을 불러온다.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Below Honeycomb, bitmap pixel memory is allocated on the native heap, so that figure
			// is compared instead of the Java heap total.
			currentHeapSize = Debug.getNativeHeapAllocatedSize()/(1024*1024);
		}

		// Only 90% of the max heap counts as available. The compound assignment truncates the
		// result back to whole MB.
		maxHeapSize *= (float)0.9;

		Log.v(TAG, "HEAP SIZE CHECK > Image Size : "+imageSize+" / Current Heap Size : "+currentHeapSize+" / Max Heap Size : "+maxHeapSize);

		if (imageSize + currentHeapSize >= maxHeapSize) {
			// Only an unsampled request gets a retry at half width and height. A request that
			// already used sampling fails straight away and resets the value to 1.
			if (1 == samplingValue) {
				currentHeapSize += (originWidth/2) * (originHeight/2) * 4/(1024*1024);

				if (currentHeapSize >= maxHeapSize) {
					bitmapSamplingValue = 1;
					return false;
				}
				else {
					bitmapSamplingValue = 2;
					return true;
				}
			}
			else {
				bitmapSamplingValue = 1;
			}

			return false;
		}

		bitmapSamplingValue = samplingValue;
		return true;
	}

	/**
	 * Reports whether every image referenced by <img src="..."> exists in app storage, looked up
	 * by the last path segment through Utils.isExistFile. The first missing file returns false;
	 * markup without any image counts as valid.
	 */
	private boolean checkImageViewData(String data) {
		List<String> imgList = new ArrayList<String>();
		List<String> linkList = new ArrayList<String>();

		// The lookbehind needs the exact text <img src=" right before the value, so tags with
		// other attributes first, or with single quotes, are not matched.
		String imgSrc = "(?<=<img src=\")[^\"]*";
		Pattern imgPattern = Pattern.compile(imgSrc);
		Matcher imgMatcher = imgPattern.matcher(data);
		while(imgMatcher.find()) {
			imgList.add(imgMatcher.group());
		}

		String aHref = "(?<=<a href=\")[^\"]*";
		Pattern linkPattern = Pattern.compile(aHref);
		Matcher linkMatcher = linkPattern.matcher(data);
		while(linkMatcher.find()) {
			linkList.add(linkMatcher.group());
		}

		if (imgList.size() == 0) {
			return true;
		}

		for (int i=0; i<imgList.size(); i++) {
			String path = imgList.get(i);
			String[] split = path.split("/");
			String fileName = split[split.length-1];
			// file check하여 있으면 continue 없으면 이미지 뷰 생성 중지
			if (!Utils.isExistFile(activity, fileName)) {
				return false;
			}
		}

		return true;
	}

	private String checkValidProtocol(String url) {
		if (TextUtils.isEmpty(url)) {
			return url;
		}

		Matcher matcher = protocolPattern.matcher(url);

		String protocol = null;

		while (matcher.find()) {
			protocol = matcher.group();
		}

		if (TextUtils.isEmpty(protocol)) {
			return url;
		}

		if (protocol.equals("http") && !url.startsWith("http:")) {
			return url.replace("http", "http:");
		}
		else if (protocol.equals("https") && !url.startsWith("https:")) {
			return url.replace("https", "https:");
		}

		return url;
	}

	private void checkWindowInsets() {
		// Cutouts exist only from API 28, so older devices skip this.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			return;
		}

		boolean isFullScreenMode = (0 != (systemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
		// Cutout geometry is forwarded only in the non-dimmed layout while the host is in
		// full-screen layout mode; the insets listener applies the same test.
		if ((configuration != null && configuration.isUseDim()) || !isFullScreenMode) {
			Log.d(TAG, "checkWindowInsets : " + ((configuration != null && configuration.isUseDim()) ? "useDim true" : "not FullScreenMode"));
			return;
		}

		// Nothing is sent until the insets listener has stored cutout data at least once.
		if (!savedDisplayCutout) {
			Log.d(TAG, "checkWindowInsets : savedDisplayCutout is null");
			return;
		}

		callJSCutout();
	}

	/**
	 * Recycles every decoded bitmap and then empties both lists. ImageViews still attached must
	 * not be drawn with these bitmaps afterwards.
	 */
	private void clearImageViewData() {
		for(Bitmap bitmap:currentBitmap) {
			bitmap.recycle();
		}
		currentBitmap.clear();
		currentImageView.clear();
	}

	/**
	 * Frees the entry being left. A WebView is hidden and detached from its parent. The shared
	 * image layout only has its children removed, because later image entries reuse the same
	 * instance.
	 */
	private void closeCurrentView() {
		View currentView = getCurrentView();
		if (currentView == null) {
			return;
		}

		if (currentView instanceof WebView) {
			currentView.setVisibility(View.GONE);
			if (currentView.getParent() != null) {
				((FrameLayout)currentView.getParent()).removeView(currentView);
			}
		}
		else {
			((ViewGroup)currentView).removeAllViews();
		}
	}

	/**
	 * Builds the link WebView used when an image link opens inside the dialog, with settings that
	 * match the entry WebViews, plus the full-screen frame for video. It attaches whatever
	 * webViewClient and webChromeClient hold at that moment, so onCreate runs it after both are
	 * built.
	 */
	private void createWebView() {
		linkWebView = new WebView(activity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		linkWebView.setLayoutParams(params);

		WebSettings settings = linkWebView.getSettings();

		// 자바스크립트 실행 활성화 (default : false)
		settings.setJavaScriptEnabled(true);

		// JS window.open() API 사용 관련
		// 주의할 점은 supportMultipleWindows()가 설정되었을 경우
		// setWebChromeClient()에서 onCreateWindow()가 호출되도록 해주어야 한다.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			// With multiple windows enabled (below Lollipop only), window.open reaches
			// onCreateWindow, which reroutes the opened URL into the calling WebView.
			settings.setSupportMultipleWindows(true);
		}
		else {
			settings.setSupportMultipleWindows(false);
		}

		// UserAgent 재설정
		String userAgent = settings.getUserAgentString() + " CommonWebView/"
				+ PromotionDataManager.getCommonWebViewVersion(activity.getApplicationContext()) + " Promotion/2.1.3.4007.1";
		Log.i(TAG, "UserAgent: " + userAgent);
		settings.setUserAgentString(userAgent);

		settings.setDomStorageEnabled(true);

		linkWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		linkWebView.setWebViewClient(webViewClient);

		// for full screen(video)
		linkWebView.setWebChromeClient(webChromeClient);

		// The insets listener is attached to linkWebView, so this must run after linkWebView is
		// created.
		setOnApplyWindowInsetsListener();

		// Starts hidden. Being clickable and focusable, it keeps touches from reaching views
		// beneath it while a custom view is shown.
		fullScreenView = new FrameLayout(activity);
		FrameLayout.LayoutParams fullparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		fullScreenView.setLayoutParams(fullparams);
		fullScreenView.setBackgroundColor(Color.BLACK);
		fullScreenView.setVisibility(View.GONE);
		fullScreenView.setClickable(true);
		fullScreenView.setFocusable(true);
	}

	/**
	 * Returns the current entry's adKey, or 0 when there is no entry or no key. Callers treat 0 as
	 * "no referral": they skip referral rewriting and the impression log.
	 */
	private int getAdKey() {
		Log.v(TAG, "getAdKey.");

		JSONObject currentUrl = getCurrentPromotion();
		if (currentUrl == null) {
			Log.v(TAG, "getAdKey. currentUrl is null.");
			return 0;
		}

		int adKey = currentUrl.optInt("adKey", 0);
		Log.v(TAG, "adKey : " + adKey);
		return adKey;
	}

	/**
	 * Returns null when the list is null or currentIndex is out of range, for example when the
	 * list is empty.
	 */
	private JSONObject getCurrentPromotion() {
		if (promotionList != null) {
			if (promotionList.size() > currentIndex) {
				return promotionList.get(currentIndex);
			}
		}

		return null;
	}

	private View getCurrentView() {
		if (viewList != null) {
			if (viewList.size() > currentIndex) {
				return viewList.get(currentIndex);
			}
		}

		return null;
	}

	/**
	 * An out-of-range index yields None instead of throwing.
	 */
	private ViewState getCurrentViewState() {
		try {
			return viewLoadErrorList.get(currentIndex);
		}
		catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return ViewState.None;
	}

	/**
	 * Returns the last '/' segment of fileUrl, for example "banner.html" from ".../x/banner.html".
	 * A missing or empty fileUrl yields the empty string.
	 */
	private String getFileNameFromUrl(JSONObject currentUrl) {
		String urlPath = currentUrl.optString("fileUrl", "");
		String[] split = urlPath.split("/");
		String fileName = split[split.length-1];

		return fileName;	// html파일명
	}

	/**
	 * Matches by identity. Because image entries share imageViewLayout, it returns the first image
	 * entry's index. The link WebView and popup WebViews are not in viewList and get -1, so their
	 * load states are never stored.
	 */
	private int getIndex(View view) {
		if (view == null) {
			return -1;
		}

		if (viewList == null) {
			return -1;
		}

		for (int i=0; i<viewList.size(); i++) {
			View v = viewList.get(i);
			if (v == view) {
				Log.v(TAG, "view index : "+i+"view : "+view);
				return i;
			}
		}

		return -1;
	}

	/**
	 * Builds {rotation, margin, area}. rotation is the saved Configuration orientation as a
	 * string. margin is a CSS shorthand carrying only the right and left insets in dp. area lists
	 * each kept cutout rect as "top right bottom left" in dp. Example: at density 2.75, a 132 px
	 * left inset and no right inset give "0px 0px 0px 48px".
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private String getJsonString() {
		JSONObject root = new JSONObject();

		try {
			root.put("rotation", String.valueOf(savedOrientation));
			root.put("margin", "0px " + pixelToDp(savedSafeInsetRight) + "px 0px " + pixelToDp(savedSafeInsetLeft) + "px");

			JSONArray areaJsonArray = new JSONArray();
			if (savedBoundingRect != null && savedBoundingRect.size() > 0) {
				for (Rect rect : savedBoundingRect) {
					String areaJsonArrayElement = pixelToDp(rect.top) + "px " + pixelToDp(rect.right) + "px " + pixelToDp(rect.bottom) + "px " + pixelToDp(rect.left) +"px";
					areaJsonArray.put(areaJsonArrayElement);
				}
			}
			root.put("area", areaJsonArray);

		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		String jsonString = root.toString();

		Log.d(TAG, "Cutout JsonString : " + jsonString);

		return jsonString;
	}

	/**
	 * Returns null when there is no current entry or it has no targetGameCode;
	 * sendAttributionOpenLog then skips the impression.
	 */
	private String getTargetGameCode() {
		Log.v(TAG, "getTargetGameCode.");

		JSONObject currentUrl = getCurrentPromotion();
		if (currentUrl == null) {
			Log.v(TAG, "getTargetGameCode. currentUrl is null.");
			return null;
		}

		String targetGameCode = currentUrl.optString("targetGameCode", null);
		Log.v(TAG, "targetGameCode : " + targetGameCode);
		return targetGameCode;
	}

	private void initCheckBox() {
		checkBox = (CheckBox)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_checkbox"));
		if (checkBox == null) {
			Log.w(TAG, "nm_promotion_v2_checkbox is not found. nm_promotion_v2_view.xml is modified?");
			return;
		}
		// Ticking the box closes the entry at once with close action 2. close() then sees the box
		// checked, and processDoNotShowToday saves the entry.
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendWebViewCloseLog(2);
				close();
			}
		});
	}

	private void initCheckBoxLayout() {
		checkBoxLayout = (RelativeLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_checkbox_layout"));
		if (checkBoxLayout == null) {
			Log.w(TAG, "nm_promotion_v2_checkbox_layout is not found. nm_promotion_v2_view.xml is modified?");
			return;
		}

		JSONObject currentPromotion = getCurrentPromotion();
		if (currentPromotion == null) {
			return;
		}

		// Only the exact value "Y" shows the row; a missing flag counts as "N".
		String todayEnableFlag = currentPromotion.optString("todayEnableFlag", "N");
		if (todayEnableFlag.equals("Y")) {
			checkBoxLayout.setVisibility(View.VISIBLE);
		}
		else {
			checkBoxLayout.setVisibility(View.GONE);
		}
	}

	private void initCloseButton() {
		closeButton = (Button)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_view_close"));
		if (closeButton == null) {
			Log.w(TAG, "nm_promotion_v2_view_close is not found. nm_promotion_v2_view.xml is modified?");
			return;
		}
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close action 1 is shared with the back key.
				sendWebViewCloseLog(1);
				close();
			}
		});
	}

	/**
	 * Wires the browser-style bar. Each button acts on the current entry's WebView when it is one,
	 * otherwise on the link WebView if it is showing. Views are looked up into locals and copied
	 * into fields only at the end, after taking the previous instances' visibility and enabled
	 * state, so a re-init keeps the bar as it was. A missing view returns early, and the fields
	 * after it keep their old instances.
	 */
	private void initController() {
		final LinearLayout controllerLayout = (LinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_controller"));
		if (controllerLayout == null) {
			Log.w(TAG, "nm_promotion_v2_controller is not found. nm_promotion_v2_view.xml is modified?");
			return;
		}

		ImageButton backPressedButton = (ImageButton)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_backpressed"));
		if (backPressedButton == null) {
			Log.w(TAG, "nm_promotion_v2_backpressed is not found. nm_promotion_v2_view.xml is modified?");
			return;
		}
		backPressedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = getCurrentView();
				if (view == null) {
					return;
				}

				if (view instanceof WebView) {
					Log.d(TAG, "User Click : backPressedButton");
					WebView webView = (WebView) view;
					if (webView.canGoBack()) {
						webView.goBack();
					}
				}
				else if (isShowLinkWebView) {
					if (linkWebView != null && linkWebView.getVisibility() == View.VISIBLE) {
						Log.d(TAG, "User Click : backPressedButton");
						if (linkWebView.canGoBack()) {
							linkWebView.goBack();
						}
					}
				}
			}
		});

		ImageButton forwardButton = (ImageButton)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_forward"));
		if (forwardButton == null) {
			Log.w(TAG, "nm_promotion_v2_forward is not found. nm_promotion_v2_view.xml is modified?");
			return;
		}
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = getCurrentView();
				if (view == null) {
					return;
				}

				if (view instanceof WebView) {
					Log.d(TAG, "User Click : forwardButton");
					WebView webView = (WebView) view;
					if (webView.canGoForward()) {
						webView.goForward();
					}
				}
				else if (isShowLinkWebView) {
					if (linkWebView != null && linkWebView.getVisibility() == View.VISIBLE) {
						Log.d(TAG, "User Click : forwardButton");
						if (linkWebView.canGoForward()) {
							linkWebView.goForward();
						}
					}
				}
			}
		});

		final ImageButton refreshButton = (ImageButton)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_refresh"));
		if (refreshButton == null) {
			Log.w(TAG, "nm_promotion_v2_refresh is not found. nm_promotion_v2_view.xml is modified?");
			return;
		}
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = getCurrentView();
				if (view == null) {
					return;
				}

				if (view instanceof WebView) {
					Log.d(TAG, "User Click : refreshButton");
					WebView webView = (WebView) view;
					// A reload starts a load, so refresh is swapped for stop here. onPageFinished
					// calls setRefresh to swap them back.
					webView.reload();
					if (PromotionDialog.this.refreshButton != null) {
						PromotionDialog.this.refreshButton.setVisibility(View.GONE);
					}
					if (PromotionDialog.this.stopButton != null) {
						PromotionDialog.this.stopButton.setVisibility(View.VISIBLE);
					}
				}
				else if (isShowLinkWebView) {
					if (linkWebView != null && linkWebView.getVisibility() == View.VISIBLE) {
						Log.d(TAG, "User Click : refreshButton");
						linkWebView.reload();
						if (PromotionDialog.this.refreshButton != null) {
							PromotionDialog.this.refreshButton.setVisibility(View.GONE);
						}
						if (PromotionDialog.this.stopButton != null) {
							PromotionDialog.this.stopButton.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});

		ImageButton stopButton = (ImageButton)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_stop"));
		if (stopButton == null) {
			Log.w(TAG, "nm_promotion_v2_stop is not found. nm_promotion_v2_view.xml is modified?");
			return;
		}
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = getCurrentView();
				if (view == null) {
					return;
				}

				if (view instanceof WebView) {
					Log.d(TAG, "User Click : stopButton");
					WebView webView = (WebView) view;
					webView.stopLoading();
					if (PromotionDialog.this.stopButton != null) {
						PromotionDialog.this.stopButton.setVisibility(View.GONE);
					}
					if (PromotionDialog.this.refreshButton != null) {
						PromotionDialog.this.refreshButton.setVisibility(View.VISIBLE);
					}
				}
				else if (isShowLinkWebView) {
					if (linkWebView != null && linkWebView.getVisibility() == View.VISIBLE) {
						Log.d(TAG, "User Click : stopButton");
						linkWebView.stopLoading();
						if (PromotionDialog.this.stopButton != null) {
							PromotionDialog.this.stopButton.setVisibility(View.GONE);
						}
						if (PromotionDialog.this.refreshButton != null) {
							PromotionDialog.this.refreshButton.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});

		ImageButton browserButton = (ImageButton)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_browser"));
		if (browserButton == null) {
			Log.w(TAG, "nm_promotion_v2_browser is not found. nm_promotion_v2_view.xml is modified?");
			return;
		}
		browserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = getCurrentView();
				if (view == null) {
					return;
				}

				Log.d(TAG, "User Click : browserButton");

				String url = null;
				WebView currentWebView = null;
				if (view instanceof WebView) {
					currentWebView = (WebView) view;

					url = currentWebView.getUrl();
				}
				else if (!isShowLinkWebView) {
					JSONObject currentPromotion = getCurrentPromotion();
					if (currentPromotion != null) {
						url = currentPromotion.optString("fileUrl", "");
					}
				}
				else {
					currentWebView = linkWebView;

					url = currentWebView.getUrl();
				}

				// Nothing happens when no URL is known, for example before the WebView has loaded
				// anything.
				if (TextUtils.isEmpty(url)) {
					return;
				}

				try {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					activity.startActivity(browserIntent);
				}
				catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});

		ImageButton shareButton = (ImageButton)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_share"));
		if (shareButton == null) {
			Log.w(TAG, "nm_promotion_v2_share is not found. nm_promotion_v2_view.xml is modified?");
			return;
		}
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = getCurrentView();
				if (view == null) {
					return;
				}

				Log.d(TAG, "User Click : shareButton");

				String url = "";
				WebView currentWebView = null;
				if (view instanceof WebView) {
					currentWebView = (WebView) getCurrentView();

					url = currentWebView.getUrl();
				}
				else if (!isShowLinkWebView) {
					JSONObject currentPromotion = getCurrentPromotion();
					if (currentPromotion != null) {
						url = currentPromotion.optString("fileUrl", "");
					}
				}
				else {
					currentWebView = linkWebView;

					url = currentWebView.getUrl();
				}

				if (TextUtils.isEmpty(url)) {
					return;
				}

				// Shares the URL as plain text through the system chooser flow. A device without a
				// handler is caught and ignored.
				try {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_TEXT, url);
					intent.setType("text/plain");

					activity.startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});

		// Initial enabled states come from the controller bar configuration. On a re-init, the
		// carry-over below then overwrites them with the previous instances' state.
		if (configuration != null && configuration.isUseControllerBar()) {
			controllerLayout.setVisibility(View.VISIBLE);
			if (configuration.getControllerBarConfiguration().isUseBack()) {
				backPressedButton.setEnabled(true);
			} else {
				backPressedButton.setEnabled(false);
			}
			if (configuration.getControllerBarConfiguration().isUseForward()) {
				forwardButton.setEnabled(true);
			} else {
				forwardButton.setEnabled(false);
			}
			if (configuration.getControllerBarConfiguration().isUseRefresh()) {
				stopButton.setVisibility(View.VISIBLE);
				refreshButton.setVisibility(View.GONE);
				stopButton.setEnabled(true);
				refreshButton.setEnabled(true);
			} else {
				stopButton.setVisibility(View.VISIBLE);
				refreshButton.setVisibility(View.GONE);
				stopButton.setEnabled(false);
				refreshButton.setEnabled(false);
			}
			if (configuration.getControllerBarConfiguration().isUseBrowser()) {
				browserButton.setEnabled(true);
			} else {
				browserButton.setEnabled(false);
			}
			if (configuration.getControllerBarConfiguration().isUseShare()) {
				shareButton.setEnabled(true);
			} else {
				shareButton.setEnabled(false);
			}
		}
		else {
			controllerLayout.setVisibility(View.GONE);
		}

		// Copying from the old instances must happen before the fields are replaced, because the
		// fields are the only link to the old views.
		if (this.controllerLayout != null) {
			controllerLayout.setVisibility(this.controllerLayout.getVisibility());
			controllerLayout.setEnabled(this.controllerLayout.isEnabled());
		}
		this.controllerLayout = controllerLayout;

		if (this.backPressedButton != null) {
			backPressedButton.setVisibility(this.backPressedButton.getVisibility());
			backPressedButton.setEnabled(this.backPressedButton.isEnabled());
		}
		this.backPressedButton = backPressedButton;

		if (this.forwardButton != null) {
			forwardButton.setVisibility(this.forwardButton.getVisibility());
			forwardButton.setEnabled(this.forwardButton.isEnabled());
		}
		this.forwardButton = forwardButton;

		if (this.refreshButton != null) {
			refreshButton.setVisibility(this.refreshButton.getVisibility());
			refreshButton.setEnabled(this.refreshButton.isEnabled());
		}
		this.refreshButton = refreshButton;

		if (this.stopButton != null) {
			stopButton.setVisibility(this.stopButton.getVisibility());
			stopButton.setEnabled(this.stopButton.isEnabled());
		}
		this.stopButton = stopButton;

		if (this.browserButton != null) {
			browserButton.setVisibility(this.browserButton.getVisibility());
			browserButton.setEnabled(this.browserButton.isEnabled());
		}
		this.browserButton = browserButton;

		if (this.shareButton != null) {
			shareButton.setVisibility(this.shareButton.getVisibility());
			shareButton.setEnabled(this.shareButton.isEnabled());
		}
		this.shareButton = shareButton;
	}

	/**
	 * Tapping the label works like ticking the box. It checks the box first, so
	 * processDoNotShowToday records the entry, and then closes with action 2.
	 */
	private void initDoNotShowTodayTextView() {
		doNotShowTodayTextView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_textview"));
		if (doNotShowTodayTextView == null) {
			Log.w(TAG, "nm_promotion_v2_textview is not found. nm_promotion_v2_view.xml is modified?");
			return;
		}
		if (resourceContext != null) {
			try {
				String title = resourceContext.getString(Utils.getStringId(resourceContext, "nm_promotion_v2_not_show_today"));
				if (!TextUtils.isEmpty(title)) {
					doNotShowTodayTextView.setText(title);
				}
			}
			catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}
		doNotShowTodayTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkBox != null) {
					checkBox.setChecked(true);
				}
				sendWebViewCloseLog(2);
				close();
			}
		});
	}

	/**
	 * Localizes the error layout's second child when it is a TextView. It then turns a tap
	 * anywhere on the layout into a retry for the WebView in front.
	 */
	private void initErrorView() {
		final View errorView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_view_error_layout"));
		if (errorView == null) {
			Log.w(TAG, "nm_promotion_v2_view_error_layout is not found. nm_promotion_v2_view.xml is modified?");
			return;
		}

		ViewGroup errorViewLayout = (ViewGroup)errorView;
		if (errorViewLayout.getChildCount() >= 2) {
			View errorTextView = errorViewLayout.getChildAt(1);
			if (errorTextView != null) {
				if (errorTextView instanceof TextView) {
					if (resourceContext != null) {
						try {
							String errorText = resourceContext.getString(Utils.getStringId(resourceContext, "nm_uiview_network_error"));
							if (!TextUtils.isEmpty(errorText)) {
								((TextView) errorTextView).setText(errorText);
							}
						}
						catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		errorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "errorView click");
				View view = getCurrentView();
				if (view == null) {
					return;
				}

				if (view instanceof WebView) {
					Log.d(TAG, "User Click : refreshButton");
					WebView webView = (WebView) view;
					// The retry is logged as click action 6, and the URL is dropped from the
					// failed list. After that, onPageFinished decides again between content and
					// error.
					sendClickLog(6, "");
					errorPromotionUrlList.remove(webView.getUrl());
					webView.reload();
				}
				else if (isShowLinkWebView) {
					if (linkWebView != null && linkWebView.getVisibility() == View.VISIBLE) {
						Log.d(TAG, "User Click : refreshButton");
						sendClickLog(6, "");
						errorPromotionUrlList.remove(linkWebView.getUrl());
						linkWebView.reload();
					}
				}
			}
		});

		// On a re-init, the new error layout keeps the old one's visibility, so an error shown
		// before rotation stays visible.
		if (this.errorView != null) {
			errorView.setVisibility(this.errorView.getVisibility());
			errorView.setEnabled(this.errorView.isEnabled());
		}

		this.errorView = errorView;
	}

	/**
	 * Wires the floating back button to the WebView in front. Here it is shown only when that
	 * WebView can already go back. setFloatingBack keeps it in sync on later page starts and
	 * finishes.
	 */
	private void initFloatingBack() {
		Button floatingBackButton = (Button)findViewById(Utils.getViewId(activity.getApplicationContext(),"nm_promotion_v2_floating_back"));
		if (floatingBackButton == null) {
			Log.w(TAG, "floatingBackButton is not found. nm_promotion_v2_view.xml is modified?");
			return;
		}
		floatingBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = getCurrentView();
				if (view == null) {
					return;
				}
				if (view instanceof WebView) {
					Log.d(TAG, "User Click : floatingBackButton");
					WebView webView = (WebView) view;
					if (webView.canGoBack()) {
						webView.goBack();
					}
				}
				else if (isShowLinkWebView) {
					if (linkWebView != null && linkWebView.getVisibility() == View.VISIBLE) {
						Log.d(TAG, "User Click : floatingBackButton");
						if (linkWebView.canGoBack()) {
							linkWebView.goBack();
						}
					}
				}
			}
		});
		if (configuration != null && configuration.isUseFloatingBackButton()) {
			View currentView = getCurrentView();
			if (currentView != null) {
				boolean isEnable = false;
				if (currentView instanceof WebView) {
					WebView view = (WebView) currentView;
					isEnable = view.canGoBack();
				}
				else if (isShowLinkWebView) {
					if (linkWebView != null && linkWebView.getVisibility() == View.VISIBLE) {
						isEnable = linkWebView.canGoBack();
					}
				}
				if (isEnable) {
					floatingBackButton.setVisibility(View.VISIBLE);
				}
			}
			else {
				floatingBackButton.setVisibility(View.GONE);
			}
		}
		if (configuration != null) {
			JSONObject currentPromotion = getCurrentPromotion();
			if (currentPromotion != null) {
				String todayEnableFlag = currentPromotion.optString("todayEnableFlag", "N");
				// When the today checkbox row is shown for this entry, the button gets a 16 px
				// bottom margin (raw pixels).
				if (todayEnableFlag.equals("Y")) {
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) floatingBackButton.getLayoutParams();
					layoutParams.bottomMargin = 16;
					floatingBackButton.setLayoutParams(layoutParams);
				}
			}
		}

		if (this.floatingBackButton != null) {
			floatingBackButton.setVisibility(this.floatingBackButton.getVisibility());
			floatingBackButton.setEnabled(this.floatingBackButton.isEnabled());
		}
		this.floatingBackButton = floatingBackButton;
	}

	private void initImageViewLayout() {
		imageViewLayout = (LinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_imageview_layout"));
		if (imageViewLayout == null) {
			Log.w(TAG, "nm_promotion_v2_imageview_layout is not found. nm_promotion_v2_view.xml is modified?");
		}
	}

	private void initImageViewScrollView() {
		imageViewScrollView = (ScrollView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_imageview_scrollview"));
		if (imageViewScrollView == null) {
			Log.w(TAG, "nm_promotion_v2_imageview_scrollview is not found. nm_promotion_v2_view.xml is modified?");
		}
	}

	/**
	 * Moves the single link WebView into the new layout's frame. It is detached from any old
	 * parent first, because a view can have only one parent. The frame's visibility follows
	 * isShowLinkWebView, so an open link page survives a re-init.
	 */
	private void initLinkWebView() {
		linkWebViewFrame = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_view_link_webview"));
		if (linkWebViewFrame == null) {
			Log.w(TAG, "nm_promotion_v2_view_link_webview is not found. nm_promotion_v2_view.xml is modified?");
			return;
		}
		if (linkWebView != null) {
			if (linkWebView.getParent() != null) {
				((FrameLayout)linkWebView.getParent()).removeView(linkWebView);
			}
			linkWebViewFrame.addView(linkWebView);
		}
		if (isShowLinkWebView) {
			linkWebViewFrame.setVisibility(View.VISIBLE);
		} else {
			linkWebViewFrame.setVisibility(View.GONE);
		}
	}

	private void initMainView() {
		mainView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_layout"));
		if (mainView == null) {
			Log.w(TAG, "nm_promotion_v2_layout is not found. nm_promotion_v2_view.xml is modified?");
		}
	}

	/**
	 * Sets the bar's visibility from the configuration and, with a title bar, pushes it down by
	 * the title view's layout height. This reads titleTextView, so initTitleBar must run first. An
	 * existing bar's visibility and enabled state carry over.
	 */
	private void initProgressBar() {
		ProgressBar progressBar = (ProgressBar)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_progressbar"));
		if (progressBar == null) {
			Log.w(TAG, "nm_promotion_v2_progressbar is not found. nm_promotion_v2_view.xml is modified?");
			return;
		}
		progressBar.setVisibility(((configuration != null && configuration.isUseProgressBar()) ? View.VISIBLE : View.GONE));
		if (configuration != null && configuration.isUseTitleBar()) {
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
			layoutParams.topMargin += titleTextView.getLayoutParams().height;
			progressBar.setLayoutParams(layoutParams);
		}

		if (this.progressBar != null) {
			progressBar.setVisibility(this.progressBar.getVisibility());
			progressBar.setEnabled(this.progressBar.isEnabled());
		}
		this.progressBar = progressBar;
	}

	/**
	 * Creates one view slot per entry. It iterates from the last entry and inserts at index 0, so
	 * every parallel list ends up in promotionList order. Entries other than "0" get a hidden
	 * WebView in webViewLayout plus cookies for their host; "0" entries reuse imageViewLayout.
	 * Finally it presents entry 0, either as its WebView or by rendering cached HTML into images.
	 */
	private void initPromotionViews() {
		viewList = new ArrayList<View>();
		if (promotionList != null) {
			for (int index=promotionList.size()-1; index >= 0; index--) {
				JSONObject promotion = promotionList.get(index);
				final String viewType = promotion.optString("webViewTypeCd");
				if (!viewType.equals("0")) {
					WebView view = new WebView(activity);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					view.setLayoutParams(params);

					WebSettings settings = view.getSettings();

					// 자바스크립트 실행 활성화 (default : false)
					settings.setJavaScriptEnabled(true);

					// JS window.open() API 사용 관련
					// 주의할 점은 supportMultipleWindows()가 설정되었을 경우
					// setWebChromeClient()에서 onCreateWindow()가 호출되도록 해주어야 한다.
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
						settings.setSupportMultipleWindows(true);
					}
					else {
						settings.setSupportMultipleWindows(false);
					}

					// 폰트 사이즈 100%로 고정함
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						settings.setTextZoom(100);
					}

					// UserAgent 재설정
					String userAgent = settings.getUserAgentString() + " CommonWebView/"
							+ PromotionDataManager.getCommonWebViewVersion(activity.getApplicationContext()) + " Promotion/2.1.3.4007.1";
					Log.i(TAG, "UserAgent: " + userAgent);
					settings.setUserAgentString(userAgent);

					settings.setDomStorageEnabled(true);

					view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

					view.setWebViewClient(webViewClient);

					// for full screen(video)
					view.setWebChromeClient(webChromeClient);

					webViewLayout.addView(view);
					// Insertion at 0 while walking backwards: with entries A, B, C, the loop adds
					// C, then B before it, then A, giving [A, B, C].
					viewList.add(0, view);
					viewLoadErrorList.add(0, ViewState.None);

					trackingIdList.add(0,UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH));

					String url = promotion.optString("fileUrl");
					// cookie set
					final SessionImpl session = SessionImpl.getInstance();
					// Each WebView entry gets the session's device info plus the game token as
					// cookies. They are set for the text between "://" and the first "/" or "?" of
					// its fileUrl.
					Map<String, String> cookie = session.getZalvovanSDeviceInfo();
					cookie.put("NMGameToken", session.getGameToken());

					Context cxt = ActivityManager.getInstance().getApplicationContext();
					String domain = getDomain(url);
					Log.v(TAG, "set cookie " + domain);
					CookieHelper.setCookies(cxt, domain, cookie);
					// Stays hidden until it becomes the entry in front; loadWebViews still loads
					// it in the background.
					view.setVisibility(View.GONE);
				}
				else {
					viewList.add(0, imageViewLayout);
					viewLoadErrorList.add(0, ViewState.None);

					trackingIdList.add(0, UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH));
				}
			}
		}

		View currentView = getCurrentView();
		if (currentView == null) {
			return;
		}

		if (currentView instanceof WebView) {
			// The first entry is a WebView, so load errors may switch to the error layout. The nav
			// buttons are then synced with its history, and an open event is logged.
			isErrorViewEnable = true;

			currentView.setVisibility(View.VISIBLE);
			if (webViewLayout != null) {
				if (webViewLayout.getVisibility() != View.VISIBLE) {
					webViewLayout.setVisibility(View.VISIBLE);
				}
			}
			if (imageViewScrollView != null) {
				if (imageViewScrollView.getVisibility() != View.GONE) {
					imageViewScrollView.setVisibility(View.GONE);
				}
			}

			setControllerBar(true);
			setBackForward((WebView)currentView);
			setFloatingBack((WebView)currentView);
			setRefresh();

			sendWebViewOpenLog();
		} else {
			// The first entry is an image entry; its cached HTML is rendered, and the open event
			// is logged later, by setImageViewData, after the first image is laid out.
			isErrorViewEnable = false;

			JSONObject currentUrl = getCurrentPromotion();
			String fileName = getFileNameFromUrl(currentUrl);
			String data = PromotionDataManager.getFileData(activity, fileName);
			setImageViewData(data, imageViewLayout);
			if (webViewLayout != null) {
				if (webViewLayout.getVisibility() != View.GONE) {
					webViewLayout.setVisibility(View.GONE);
				}
			}
			if (imageViewScrollView != null) {
				if (imageViewScrollView.getVisibility() != View.VISIBLE) {
					imageViewScrollView.setVisibility(View.VISIBLE);
				}
			}

			if (!isShowLinkWebView) {
				setTitleZalvovanText();
				setControllerBar(false);
			}
		}

		if (progressBar != null) {
			if (progressBar.getVisibility() != View.GONE) {
				progressBar.setVisibility(View.GONE);
			}
		}

		if (mainView != null) {
			if (mainView.getVisibility() != View.VISIBLE) {
				mainView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Colours the title stroke from the configuration, falling back to #FFCC00 when the value is
	 * empty or unparsable. The dimmed layout also gets a 6 dp stroke in that colour on its
	 * background drawable.
	 */
	private void initStorkeView() {
		String strokeColor = null;
		if (configuration != null) {
			strokeColor = configuration.getStrokeColor();
		}

		if (TextUtils.isEmpty(strokeColor)) {
			strokeColor = "#FFCC00";
		}

		View strokeView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_title_stroke_view"));
		if (strokeView == null) {
			Log.w(TAG, "nm_promotion_v2_title_stroke_view is not found. nm_promotion_v2_view.xml is modified?");
			return;
		} else {
			int color = 0;
			try {
				color = Color.parseColor(strokeColor);
			}
			catch (IllegalArgumentException e) {
				color = Color.parseColor("#FFCC00");
			}
			strokeView.setBackgroundColor(color);
		}

		if (configuration != null && configuration.isUseDim()) {
			View dimmedStrokeView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_dimmed_stroke_view"));
			if (dimmedStrokeView == null) {
				Log.w(TAG, "nm_promotion_v2_dimmed_stroke_view is not found. nm_promotion_v2_view.xml is modified?");
				return;
			}

			int strokeWith = Utils.dpToPixel(6, getContext());
			// The cast assumes the layout gives this view a shape drawable as its background.
			GradientDrawable shape = (GradientDrawable) dimmedStrokeView.getBackground();
			if (shape != null) {
				int color = 0;
				try {
					color = Color.parseColor(strokeColor);
				}
				catch (IllegalArgumentException e) {
					color = Color.parseColor("#FFCC00");
				}
				shape.setStroke(strokeWith, color);
			}
		}
	}

	/**
	 * Sets the title bar's visibility from the configuration. On a re-init it keeps the old title
	 * text and visibility, so a page title shown before rotation stays.
	 */
	private void initTitleBar() {
		final LinearLayout titlebarLayout = (LinearLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_titlebar"));
		if (titlebarLayout == null) {
			Log.w(TAG, "nm_promotion_v2_titlebar is not found. nm_promotion_v2_view.xml is modified?");
			return;
		}

		TextView titleTextView = (TextView)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_title"));
		if (titleTextView == null) {
			Log.w(TAG, "nm_promotion_v2_title is not found. nm_promotion_v2_view.xml is modified?");
			return;
		}
		titlebarLayout.setVisibility(((configuration != null && configuration.isUseTitleBar()) ? View.VISIBLE : View.GONE));

		if (this.titlebarLayout != null) {
			titlebarLayout.setVisibility(this.titlebarLayout.getVisibility());
		}
		this.titlebarLayout = titlebarLayout;

		if (this.titleTextView != null) {
			titleTextView.setText(this.titleTextView.getText());
			titleTextView.setVisibility(this.titleTextView.getVisibility());
		}
		this.titleTextView = titleTextView;
	}

	/**
	 * setContentView replaces the whole hierarchy, so every init below looks its views up again
	 * and copies state from the previous instances. The title bar is built before the progress
	 * bar, which reads its height. The close button and title are built before the insets listener
	 * can move them.
	 */
	private void initViews() {
		if (configuration != null && configuration.isUseDim()) {
			setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_promotion_v2_dimmed_view"));
		} else {
			setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_promotion_v2_view"));
		}
		initMainView();
		initCloseButton();
		initTitleBar();
		initStorkeView();
		initFloatingBack();
		initErrorView();
		initWebViewLayout();
		initImageViewScrollView();
		initImageViewLayout();
		initLinkWebView();
		initController();
		initProgressBar();
		initCheckBoxLayout();
		initCheckBox();
		initDoNotShowTodayTextView();
	}

	private void initWebChromeClient() {
		webChromeClient = new WebChromeClient() {

			private View customView;
			private CustomViewCallback customViewCallback;

			@Override
			public boolean onCreateWindow(final WebView currentWebView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				Log.v(TAG, "onCreateWindow");

				WebView newWebView = new WebView(activity);
				newWebView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						if (currentWebView != null) {
							if (!checkUrlLoading(currentWebView, url)) {
								currentWebView.loadUrl(url);
							}
						}
						if (view != null) {
							view.stopLoading();
						}
					}
				});

				if (resultMsg != null) {
					WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
					if (transport != null) {
						transport.setWebView(newWebView);
					}
					resultMsg.sendToTarget();
				}
				return true;
			}

			@Override
			public void onHideCustomView() {
				Log.d(TAG, "onHideCustomView");
				if (customView == null) {
					return;
				}

				if (fullScreenView == null) {
					return;
				}

				fullScreenView.setVisibility(View.GONE);
				fullScreenView.removeView(customView);
				if (customViewCallback != null) {
					customViewCallback.onCustomViewHidden();
				}
				customView = null;
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				if (activity == null) {
					Log.w(TAG, "onJsAlert. activity is null");
					result.cancel();
					return true;
				}

				if (activity.isFinishing()) {
					Log.w(TAG, "onJsAlert. activity is finishing");
					result.cancel();
					return true;
				}

				new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				}).create().show();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				if (activity == null) {
					Log.w(TAG, "onJsConfirm. activity is null");
					result.cancel();
					return true;
				}

				if (activity.isFinishing()) {
					Log.w(TAG, "onJsConfirm. activity is finishing");
					result.cancel();
					return true;
				}

				new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				}).create().show();
				return true;
			}

			@Override
			public void onProgressChanged(WebView view, int progress) {
				if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
					progressBar.setProgress(progress);
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				Log.v(TAG, "onReceivedTitle. title: " + title);
				setTitleText(view, title);
			}

			@Override
			public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
				onShowCustomView(view, callback);
			}

			// A second request while a custom view is showing is refused by calling its callback
			// at once. Otherwise the view is put into fullScreenView and remembered for
			// onHideCustomView.
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				Log.d(TAG, "onShowCustomView");

				if (customView != null && callback != null) {
					callback.onCustomViewHidden();
					return;
				}

				if (fullScreenView != null) {
					fullScreenView.setVisibility(View.VISIBLE);
					fullScreenView.addView(view);
				}

				customView = view;
				customViewCallback = callback;
			}
		};
	}

	private void initWebViewClient() {
		webViewClient = new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.v(TAG, "onPageFinished " + url);

				boolean isError = isViewError(view);
				boolean handleError = false;

				if (isShowLinkWebView && linkWebView == view && isImageLinkWebViewError) {
					isImageLinkWebViewError = false;
					isError = true;
				}

				if (!isError) {
					// An errored view keeps LoadFail, so isViewError stays true until its next
					// page start sets Loading.
					setCurrentViewState(view, ViewState.LoadSuccess);
				}

				View currView = getCurrentView();
				if (currView != null) {
					if (currView instanceof WebView) {
						if (currView == view) {
							handleError = true;
							setDownUiVisibility(View.GONE);

							if (ViewState.LoadSuccess == getCurrentViewState()) {

								JSONObject currentPromotion = getCurrentPromotion();
								// Type 3 entries never get the scroll hint.
								int viewTypeCode = currentPromotion.optInt("webViewTypeCd", -1);
								if (viewTypeCode != 3) {
									setDownUiVisibility(View.VISIBLE);
								}

								// KITKAT에서는 DeepLink 호출을 위해
								if (Build.VERSION.SDK_INT == 19 && viewTypeCode == 3
										&& currentPromotion.optString("fileUrl").equalsIgnoreCase(url)) {
									Log.d(TAG, "call callLoadDeeplink() for KITKAT");
									view.loadUrl("javascript:callLoadDeeplink()");
								}
							}
						}
					}
					else if (isShowLinkWebView && linkWebView == view) {
						handleError = true;
						setDownUiVisibility(View.GONE);

						if (!isError) {
							setDownUiVisibility(View.VISIBLE);
						}

						// Runs once, after the first page of a newly opened link, so Back starts
						// from that page.
						if (isClearLinkViewHistory) {
							if (linkWebView != null) {
								linkWebView.clearHistory();
							}
							isClearLinkViewHistory = false;
						}
					}

					if (handleError) {
						setProgressBar(View.GONE);
						setBackForward(view);
						setFloatingBack(view);
						setRefresh();
					}
				}

				if (isError) {
					Log.v(TAG, "isErrorViewEnable " + isErrorViewEnable);
					// The error layout replaces mainView only when the failing view is in front
					// and error display is enabled; otherwise only the failed URL is remembered.
					if (isErrorViewEnable && handleError) {
						if (mainView != null) {
							if (mainView.getVisibility() != View.GONE) {
								mainView.setVisibility(View.GONE);
							}
						}
						if (errorView != null) {
							if (errorView.getVisibility() != View.VISIBLE) {
								errorView.setVisibility(View.VISIBLE);
							}
						}
						if (titleTextView != null) {
							if (titleTextView.getVisibility() != View.INVISIBLE) {
								titleTextView.setVisibility(View.INVISIBLE);
							}
						}
					}
					if (view != null) {
						if (view.getVisibility() == View.VISIBLE) {
							if (!isShowLinkWebView) {
								view.setVisibility(View.INVISIBLE);
							}
						}
					}
					if (webViewLayout != null) {
						if (webViewLayout.getVisibility() != View.GONE) {
							webViewLayout.setVisibility(View.GONE);
						}
					}
					errorPromotionUrlList.add(url);
				}
				else {
					if (mainView != null) {
						if (mainView.getVisibility() != View.VISIBLE) {
							mainView.setVisibility(View.VISIBLE);
						}
					}
					if (view != null) {
						if (view.getVisibility() != View.VISIBLE) {
							view.setVisibility(View.VISIBLE);
						}
					}
					if (errorView != null) {
						if (errorView.getVisibility() != View.GONE) {
							errorView.setVisibility(View.GONE);
						}
					}
					if (titleTextView != null) {
						if (titleTextView.getVisibility() != View.VISIBLE) {
							titleTextView.setVisibility(View.VISIBLE);
						}
					}
					// webViewLayout is brought back only when a WebView entry is in front; over an
					// image entry it stays hidden.
					if (currView != null && currView instanceof WebView) {
						if (webViewLayout != null) {
							if (webViewLayout.getVisibility() != View.VISIBLE) {
								webViewLayout.setVisibility(View.VISIBLE);
							}
						}
					}
					if (errorPromotionUrlList != null) {
						if (errorPromotionUrlList.contains(url)) {
							errorPromotionUrlList.remove(url);
						}
					}
				}

				// Pages may reset their layout on load, so cutout geometry is pushed again after
				// every finished load.
				checkWindowInsets();

				if (view != null) {
					setTitleText(view, view.getTitle());
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.v(TAG, "onPageStarted " + url);

				setCurrentViewState(view, ViewState.Loading);

				View currView = getCurrentView();
				if (currView != null && currView instanceof WebView && currView == view) {
					setProgressBar(View.VISIBLE);

					setBackForward(view);
					setFloatingBack(view);
					setStop();
				}

				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.v(TAG, "onReceivedError " + failingUrl);

				if (progressBar.getVisibility() != View.GONE) {
					progressBar.setVisibility(View.GONE);
				}
				if (mainView.getVisibility() != View.VISIBLE) {
					mainView.setVisibility(View.VISIBLE);
				}
				if (isShowLinkWebView && linkWebView == view) {
					isImageLinkWebViewError = true;
				}

				setCurrentViewState(view, ViewState.LoadFail);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			@SuppressLint("DefaultLocale")
			public boolean shouldOverrideUrlLoading(WebView view, String overrideUrl) {
				Log.v(TAG, "shouldOverrideUrlLoading " + overrideUrl);

				setCurrentViewState(view, ViewState.Loading);

				return checkUrlLoading(view, overrideUrl) || super.shouldOverrideUrlLoading(view, overrideUrl);
			}
		};
	}

	/**
	 * Finds the WebView frame and moves fullScreenView into the new main frame, detaching it from
	 * the old layout first.
	 */
	private void initWebViewLayout() {
		webViewLayout = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_webview_framelayout"));
		if (webViewLayout == null) {
			Log.w(TAG, "nm_promotion_v2_webview_framelayout is not found. nm_promotion_v2_view.xml is modified?");
		}

		FrameLayout mainFrameLayout = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_Frame"));
		if (mainFrameLayout == null) {
			Log.w(TAG, "nm_promotion_v2_Frame is not found. nm_promotion_v2_view.xml is modified?");
			return;
		}
		if (fullScreenView != null) {
			if (fullScreenView.getParent() != null) {
				((FrameLayout)fullScreenView.getParent()).removeView(fullScreenView);
			}
			mainFrameLayout.addView(fullScreenView);
		}
	}

	/**
	 * Priority 0 marks a cross promotion. A missing priority reads as -1 here, so such an entry is
	 * not a cross promotion even though the comparator sorts it as 0.
	 */
	private boolean isCrossPromotionView(JSONObject currentUrl) {
		if (currentUrl == null) {
			return false;
		}
		int priority = currentUrl.optInt("priority", -1);
		return (priority == 0);
	}

	/**
	 * Returns true only for views with a slot in viewList whose state is LoadFail.
	 */
	private boolean isViewError(View view) {
		if (view != null) {
			int index = getIndex(view);
			if (index >= 0) {
				try {
					ViewState loadError = viewLoadErrorList.get(index);
					if (loadError == ViewState.LoadFail) {
						return true;
					}
				}
				catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Starts loading every WebView entry from currentIndex onward at once, so later entries are
	 * usually ready when reached. Image entries and empty URLs are skipped. viewList and
	 * promotionList must be the same length.
	 */
	private void loadWebViews() {
		for (int index = currentIndex; index < viewList.size(); index++) {
			JSONObject promotion = promotionList.get(index);
			View view = viewList.get(index);
			if (promotion != null) {
				if (view != null) {
					if (view instanceof WebView) {
						String url = promotion.optString("fileUrl");
						if (!TextUtils.isEmpty(url)) {
							((WebView) view).loadUrl(url);
						}
					}
				}
			}
		}
	}

	/**
	 * If the app resources' locale differs from Locale.getDefault() (compared by toString, such as
	 * "en_US" against "fr_FR"), it pushes the default locale into the base context's resources. It
	 * then builds resourceContext, from which every localized string in this dialog is read: the
	 * base context below API 25, or a configuration context from API 25 on.
	 */
	private void modifyResourcesLocale() {
		Locale locale = Locale.getDefault();
		if (locale == null) {
			Log.w(TAG, "Locale.getDefault() is null");
			return;
		}

		Configuration configuration = activity.getApplicationContext().getResources().getConfiguration();
		if (configuration == null) {
			Log.w(TAG, "android.content.res.Configuration is null");
			return;
		}

		Locale configurationLocale = null;

		// From API 24 the first entry of the locale list is the primary locale; an empty list
		// leaves it null, which compares as "".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			LocaleList configurationLocaleList = configuration.getLocales();
			if (configurationLocaleList.size() > 0) {
				configurationLocale = configurationLocaleList.get(0);
			}
		}
		else {
			configurationLocale = configuration.locale;
		}

		Log.d(TAG, "Locale.getDefault(): " + locale.toString() + ", Configuration.locale: " + ((configurationLocale == null) ? "" : configurationLocale.toString()));

		if (!locale.toString().equals((configurationLocale == null) ? "" : configurationLocale.toString())) {
			Log.d(TAG, "Set Default Locale.");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				configuration.setLocales(new LocaleList(locale));
			}
			else {
				configuration.locale = locale;
			}

			activity.getBaseContext().getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
		}

		resourceContext = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) ? activity.getBaseContext() : activity.getBaseContext().createConfigurationContext(configuration);
	}

	/**
	 * Uses truncating division by the system density; for example, 100 px at 2.625 gives 38 dp.
	 */
	private int pixelToDp(int pixel) {
		return (int)(pixel/Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * When the box is checked, stores {date, promotionUrl} through PromotionDataManager. The date
	 * is today in yyyyMMdd in the device time zone, and the URL is the entry's fileUrl. An
	 * unchecked box stores nothing.
	 */
	private void processDoNotShowToday(JSONObject currentPromotion) {
		if (currentPromotion == null) {
			return;
		}

		if (checkBox.isChecked()) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			String today = sdf.format(new Date());

			JSONObject promotion = new JSONObject();
			try {
				promotion.put("date", today);
				promotion.put("promotionUrl", currentPromotion.optString("fileUrl", ""));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			Log.v(TAG, "User clicked checkbox. save info.\n" + promotion);
			PromotionDataManager.saveTransaction(activity.getApplicationContext(), promotion);
		}
	}

	/**
	 * Forwards a non-zero error code to a crash-reporter class found by reflection. If the class
	 * or method is missing, or the call fails, the exception is swallowed and nothing is reported.
	 * Zero or an empty deeplink does nothing.
	 */
	private void reportResult(String deeplink, int errorCode, String errorMessage) {
		if (TextUtils.isEmpty(deeplink)) {
			return;
		}

		if (0 != errorCode) {
			try {
				Class<?> crashReporter = Class.forName("net.zalvovan.crash.CrashReporter");
				if (null != crashReporter) {
					final String DOMAIN = "PROMOTION_DOMAIN";
					Method method = crashReporter.getDeclaredMethod("reportPlatformLog", String.class, String.class, int.class, String.class);
					method.invoke(null, deeplink, DOMAIN, errorCode, errorMessage);
				}
			}
			catch (Exception e) {
			}
		}
	}
	
	/**
	 * Fetches the advertising id asynchronously and then posts an attribution click. adKey and the
	 * target game code are read inside the callback, so they belong to whichever entry is in front
	 * when the id arrives.
	 */
	private void sendAppClick() {
		Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
			@Override
			public void onReceived(String id) {
				SessionImpl session = SessionImpl.getInstance();
				PromotionNetwork.AttributionData data = new PromotionNetwork.AttributionData();
				data.adKey = getAdKey();
				data.deviceKey = Utils.getAndroidID(context);
				data.gameCode = getTargetGameCode();
				data.platformAdId = Utils.getAdvertisingId(context, null);
				data.channelUserId = session.getPlayerID();
				
				HttpAsyncTask.HttpAsyncTaskListener httpListener = new HttpAsyncTask.HttpAsyncTaskListener() {
					@Override
					public void onReceive(Result result, String response) {
						Log.d(TAG, "appClick onReceived result : " + result +", response : " + response);
					}
				};
				PromotionNetwork.appClick(session.getUrl("attributionUrl"), data, httpListener);
			}
		});
	}

	/**
	 * Logs an impression only for entries with a non-zero adKey and a non-empty target game code;
	 * other entries are skipped silently.
	 */
	private void sendAttributionOpenLog(JSONObject currentUrl) {
		Log.v(TAG, "sendAttributionOpenLog. currentUrl : "+currentUrl);

		if (currentUrl == null) {
			return;
		}

		if (activity == null) {
			Log.e(TAG, "sendAttributionOpenLog. but activity is null.");
			return;
		}

		int adKey = getAdKey();
		if (adKey == 0) {
			Log.v(TAG, "sendAttributionOpenLog. but adKey is 0. means current webView is not CrossPromotionView.");
			return;
		}

		String targetGameCode = getTargetGameCode();
		if (TextUtils.isEmpty(targetGameCode)) {
			Log.v(TAG, "sendAttributionOpenLog. but targetGameCode is empty. means current webView is not CrossPromotionView.");
			return;
		}

		Context ctx = activity.getApplicationContext();

		PromotionLog.impression(ctx, adKey, targetGameCode, playerID);
		Log.v(TAG, "sendAttributionOpenLog sent.");
	}

	/**
	 * Logs a click for the current entry with its 1-based position and 1 or 2 for a today flag of
	 * "Y" or anything else. It also sends the segment ids (-1 when missing) and the entry's
	 * tracking id. In this class actionCode 1 is passed for links opened in place, 2 for /show and
	 * [blankLink], 3 for running a game, 4 for deep links, 5 for purchases (url then carries the
	 * product code) and 6 for error retries.
	 */
	private void sendClickLog(int actionCode, String url) {
		JSONObject currentPromotion = getCurrentPromotion();
		if (currentPromotion == null) {
			return;
		}

		int seq = currentPromotion.optInt("seq", 0);
		int viewType = currentPromotion.optInt("webViewTypeCd", -1);

		String todayEnableFlag = currentPromotion.optString("todayEnableFlag", "N");
		int todayEnableYn = ((TextUtils.isEmpty(todayEnableFlag) ? false : todayEnableFlag.equals("Y") ? true : false) ? 1 : 2);

		String trackingId = (((trackingIdList != null) && (trackingIdList.size() > currentIndex)) ? trackingIdList.get(currentIndex) : "");

		JSONObject segmentInfo = currentPromotion.optJSONObject("segmentInfo");
		int csId = -1;
		long hId = -1;
		long sId = -1;
		if (segmentInfo != null) {
			csId = segmentInfo.optInt("csId", -1);
			hId = segmentInfo.optLong("hId", -1);
			sId = segmentInfo.optLong("sId", -1);
		}

		PromotionLog.clickPopupView(webViewLocation, seq, csId, hId, sId, todayEnableYn, (currentIndex + 1), viewType, actionCode, url, trackingId);
	}

	/**
	 * Logs that the current entry is shown, with the same fields as sendClickLog minus the action
	 * and url. It is called once per WebView presentation and, for image entries, after the first
	 * image is laid out.
	 */
	private void sendWebViewOpenLog() {
		JSONObject currentPromotion = getCurrentPromotion();
		if (currentPromotion == null) {
			return;
		}

		int seq = currentPromotion.optInt("seq", 0);
		int viewType = currentPromotion.optInt("webViewTypeCd",  -1);

		String todayEnableFlag = currentPromotion.optString("todayEnableFlag", "N");
		int todayEnableYn = ((!TextUtils.isEmpty(todayEnableFlag) && todayEnableFlag.equals("Y")) ? 1 : 2);

		String trackingId = (((trackingIdList != null) && (trackingIdList.size() > currentIndex)) ? trackingIdList.get(currentIndex) : "");

		JSONObject segmentInfo = currentPromotion.optJSONObject("segmentInfo");
		int csId = -1;
		long hId = -1;
		long sId = -1;
		if (segmentInfo != null) {
			csId = segmentInfo.optInt("csId", -1);
			hId = segmentInfo.optLong("hId", -1);
			sId = segmentInfo.optLong("sId", -1);
		}

		PromotionLog.showPopupView();
		PromotionLog.showPopupView(webViewLocation, seq, csId, hId, sId, todayEnableYn, (currentIndex + 1), viewType, trackingId);
	}

	/**
	 * Syncs back and forward with the view's history. Buttons the configuration disables are left
	 * as initController set them.
	 */
	private void setBackForward(WebView view) {
		if (configuration != null && configuration.isUseControllerBar() && controllerLayout != null) {
			if (configuration.getControllerBarConfiguration().isUseBack() && backPressedButton != null) {
				if (view != null && view.canGoBack()) {
					backPressedButton.setEnabled(true);
				} else {
					backPressedButton.setEnabled(false);
				}
			}
			if (configuration.getControllerBarConfiguration().isUseForward() && forwardButton != null) {
				if (view != null && view.canGoForward()) {
					forwardButton.setEnabled(true);
				} else {
					forwardButton.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Enables or disables every configured button at once. WebView entries and link pages pass
	 * true, and image entries without a link page pass false.
	 */
	private void setControllerBar(boolean isEnabled) {
		if (configuration != null && configuration.isUseControllerBar()) {
			if (configuration.getControllerBarConfiguration().isUseBack() && backPressedButton != null) {
				backPressedButton.setEnabled(isEnabled);
			}
			if (configuration.getControllerBarConfiguration().isUseForward() && forwardButton != null) {
				forwardButton.setEnabled(isEnabled);
			}
			if (configuration.getControllerBarConfiguration().isUseRefresh()) {
				if (refreshButton != null) {
					refreshButton.setEnabled(isEnabled);
				}
				if (stopButton != null) {
					stopButton.setEnabled(isEnabled);
				}
			}
		}
	}

	/**
	 * Below Honeycomb only, sets the promotion cookies for each entry's full fileUrl.
	 */
	@SuppressLint("NewApi")
	private void setCookiesForGingerbread() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			for (int i = 0; i < promotionList.size(); i++) {
				String url = promotionList.get(i).optString("fileUrl", "");
				if (!TextUtils.isEmpty(url)) {
					Map<String, String> cookie = SessionImpl.getInstance().getCookieForPromotionView();
					CookieHelper.setCookies(activity.getApplicationContext(), url, cookie);
				}
			}
		}
	}

	/**
	 * Has no effect for views without a slot, such as the link WebView or popup WebViews.
	 */
	private void setCurrentViewState(View view, ViewState state) {
		int index = getIndex(view);
		if (index >= 0) {
			try {
				viewLoadErrorList.set(index, state);
			}
			catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Works in landscape only. Showing starts the bounce and arms a one-shot scroll listener that
	 * hides the hint at the first scroll; hiding clears the animation. Asking for the current
	 * visibility does nothing, so the listener is never added twice in a row.
	 */
	private void setDownUiVisibility(int visibility) {
		if (activity == null) {
			return;
		}

		int currentOrientation = activity.getResources().getConfiguration().orientation;
		if (Configuration.ORIENTATION_LANDSCAPE != currentOrientation) {
			return;
		}

		final View downUiView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_v2_down"));
		if (downUiView == null) {
			Log.w(TAG, "nm_promotion_v2_down is not found. nm_promotion_v2_view.xml is modified?");
			return;
		}

		if (visibility != downUiView.getVisibility()) {
			downUiView.setVisibility(visibility);
			if (View.GONE == visibility) {
				downUiView.clearAnimation();
			} else if (visibility == View.VISIBLE) {
				startDownUiAnimation(downUiView);
				setMainViewScrollChangedListener();
			}
		}
	}

	/**
	 * Used only when the controller bar is off and the floating button is enabled. The button is
	 * visible exactly while the view can go back.
	 */
	private void setFloatingBack(WebView view) {
		if (configuration != null && !configuration.isUseControllerBar() && configuration.isUseFloatingBackButton()) {
			if (floatingBackButton != null) {
				if (view != null && view.canGoBack()) {
					floatingBackButton.setVisibility(View.VISIBLE);
				} else {
					floatingBackButton.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Renders the current image entry. A non-image entry, or an image entry whose cached HTML is
	 * missing, is closed at once, which moves on to the next entry.
	 */
	private void setImageLayout() {
		JSONObject currentPromotion = getCurrentPromotion();
		if (currentPromotion == null) {
			return;
		}

		String viewType = currentPromotion.optString("webViewTypeCd");
		if (!viewType.equals("0")) {
			close();
			return;
		}

		String fileName = getFileNameFromUrl(currentPromotion);
		String data = PromotionDataManager.getFileData(activity, fileName);
		if (TextUtils.isEmpty(data)) {
			close();
			return;
		}

		isErrorViewEnable = false;

		setImageViewData(data, imageViewLayout);
	}

	/**
	 * Clears the target layout, then waits for a layout pass so imageViewLayout has a real width.
	 * For each <img src>, it decodes the cached file named by its last path segment and adds an
	 * ImageView sized to the layout width, clickable with the <a href> at the same position. A
	 * missing file, a failed decode or low memory closes the entry; a failed decode also deletes
	 * that image and the cached HTML.
	 */
	private void setImageViewData(String data, View view) {
		((ViewGroup)view).removeAllViews();

		imageViewLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				// Removing the listener first makes the work run once, even though later layout
				// passes would call it again.
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					imageViewLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					imageViewLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}

				boolean close = false;
				if (TextUtils.isEmpty(data)) {
					close = true;
				}
				else if (!checkImageViewData(data)) {
					close = true;
				}

				if (close) {
					Log.w(TAG, "CLOSE WEBVIEW, CAUSE : IMAGE NOT FOUND");
					close();
					return;
				}

				final JSONObject currentPromotion = getCurrentPromotion();
				if (currentPromotion == null) {
					Log.w(TAG, "CLOSE WEBVIEW, CAUSE : currentPromotion is null");
					close();
					return;
				}

				List<String> imgList = new ArrayList<String>();
				List<String> linkList = new ArrayList<String>();

				String imgSrc = "(?<=<img src=\")[^\"]*";
				Pattern imgPattern = Pattern.compile(imgSrc);
				Matcher imgMatcher = imgPattern.matcher(data);
				while(imgMatcher.find()) {
					imgList.add(imgMatcher.group());
				}

				String aHref = "(?<=<a href=\")[^\"]*";
				Pattern linkPattern = Pattern.compile(aHref);
				Matcher linkMatcher = linkPattern.matcher(data);
				while(linkMatcher.find()) {
					linkList.add(linkMatcher.group());
				}

				// A page with no image is closed instead of shown empty.
				if (imgList.size() == 0) {
					close();
					return;
				}

				WindowManager manager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
				Display disp = manager.getDefaultDisplay();
				// The display size is the reference for the sample size: the smaller of the width
				// and height ratios, rounded down.
				int screenWidth = disp.getWidth();
				int screenHeight = disp.getHeight();

				for (int i=0; i<imgList.size(); i++) {
					String path = imgList.get(i);
					String url = null;
					try {
						url = linkList.get(i);
					}
					catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
					}
					String[] split = path.split("/");
					String fileName = split[split.length-1];

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(activity.getApplicationContext().getFilesDir() + "/" + fileName, options);

					int imageWidth = options.outWidth;
					int imageHeight = options.outHeight;

					// Example: a 2160x7680 image on a 1080x2340 screen gives min(2, 3) = 2. An
					// image smaller than the screen gives 0, which checkHeapSize treats as 1.
					int samplingValue = Math.min((imageWidth/screenWidth), (imageHeight/screenHeight));

					// On low memory the entry is closed and the rest of its images are skipped.
					if (!checkHeapSize(imageWidth, imageHeight, samplingValue)) {
						Log.w(TAG, "CLOSE WEBVIEW, CAUSE : LOW MEMORY");
						close();
						break;
					}

					// The first decode read only the bounds; this second decode produces pixels at
					// the chosen sample size.
					options.inJustDecodeBounds = false;
					options.inSampleSize = bitmapSamplingValue;
					options.inPurgeable = true;
					options.inDither = false;

					final Bitmap bitmap = BitmapFactory.decodeFile(activity.getApplicationContext().getFilesDir() + "/" +
							fileName, options);
					// A decode failure means the cached files are unusable. Deleting both the
					// image and its HTML stops later checks from finding them, and the entry is
					// closed.
					if (bitmap == null) { // 비트맵 생성에 실패한 할 경우에는 Promotion을 종료 하고, 해당 파일을 삭제 함.
						Log.w(TAG, "CLOSE WEBVIEW CAUSE : BITMAP IS NULL");
						File savedFile = new File(activity.getFilesDir() + "/" + fileName);
						if (savedFile.exists()) {
							boolean isDeleted = savedFile.delete();
							Log.v(TAG, "file is deleted : "+isDeleted);
						}

						File htmlFile = new File(context.getFilesDir(), getFileNameFromUrl(currentPromotion));
						if (htmlFile.exists()) {
							boolean isDeleted = htmlFile.delete();
							Log.v(TAG, "html file is deleted : "+isDeleted);
						}

						close();
						return;
					}

					currentBitmap.add(bitmap);

					int viewWidth = imageViewLayout.getWidth();
					int w = bitmap.getWidth();
					int h = bitmap.getHeight();
					final int scaledWidth = viewWidth;
					// Keeps the aspect ratio at full width; for example, a 500x1500 bitmap in a
					// 1000 px layout gets 3000 px.
					final int scaledHeight = scaledWidth * h / w;

					final ImageView imageView = new ImageView(activity);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					imageView.setLayoutParams(params);

					// After layout, sets the ImageView height from the bitmap's aspect ratio and
					// only then assigns the bitmap.
					imageView.getViewTreeObserver().addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {
								@SuppressWarnings("deprecation")
								@SuppressLint("NewApi")
								@Override
								public void onGlobalLayout() {
									if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
										imageViewLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
									} else {
										imageViewLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
									}
									int viewWidth = imageViewLayout.getWidth();
									int w = bitmap.getWidth();
									int h = bitmap.getHeight();
									int scaledWidth = viewWidth;
									int scaledHeight = scaledWidth * h / w;

									LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) imageView.getLayoutParams();
									p.height = scaledHeight;
									imageView.setLayoutParams(p);
									imageView.setImageBitmap(bitmap);
								}
							});

					currentImageView.add(imageView);

					if (!TextUtils.isEmpty(url)) {
						// Handles a tap much like checkUrlLoading, but starts from the raw href.
						// Script callbacks run in the link WebView rather than the tapped view.
						// Cross-promotion entries post an attribution click first.
						final String encLinkUrl = url;
						imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								boolean isCrossPromotionView = isCrossPromotionView(currentPromotion);
								if (isCrossPromotionView) {
									sendAppClick();
								}

								Uri uri = Uri.parse(encLinkUrl);
								if (uri == null) {
									Log.w(TAG, "Uri.parse(url) is null.");
									return;
								}

								String scheme = uri.getScheme();
								String host = uri.getHost();
								String path = uri.getPath();

								Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);

								if (TextUtils.isEmpty(scheme)) {
									Log.d(TAG, "scheme is null of empty.");
									return;
								}

								String url = null;

								// Links in the SDK's own scheme. Host nmwebview carries a command
								// in its path. app.event.manager starts the deep link and closes
								// the promotion. Any other host is forwarded with close and
								// callback parameters appended.
								if (scheme.equalsIgnoreCase(PromotionDeepLinkManager.getScheme())) {	// promotionsdk
									if (TextUtils.isEmpty(host)) {
										Log.w(TAG, "host is null or empty");
										return;
									}

									if (host.equalsIgnoreCase("nmwebview")) {
										if (TextUtils.isEmpty(path)) {
											Log.w(TAG, "path is null or empty");
											return;
										}

										switch (path) {
											case "/show":
												url = uri.getQueryParameter("url");
												Log.d(TAG, "/show url:" + url);
												if (TextUtils.isEmpty(url)) {
													Log.d(TAG, "/show url is null or empty");
													reportResult("DEEPLINK", -5211201, "url is null or empey");
													return;
												}
												// Logged as click 2. With a non-zero adKey, the
												// target URL is rewritten with referral data before
												// the deep link starts.
												sendClickLog(2, "");
												int adKey = getAdKey();
												if (adKey != 0) {
													url = ReferralReceiver.makeReferralUrl(url, adKey);
												}
												PromotionDeepLinkManager.startDeepLink(Uri.parse(url));
												break;
											case "/run":
												// /run?gamecode=
												String gameCode = uri.getQueryParameter("gamecode");
												Log.d(TAG, "/run gameCode:" + gameCode);
												if (TextUtils.isEmpty(gameCode)) {
													Log.d(TAG, "/run gameCode is null or empty");
													reportResult("DEEPLINK", -5211200, "gameCode is null or empty");
													return;
												}
												sendClickLog(3, "");
												String url2 = SessionImpl.getInstance().getUrl("gameInfoUrl");
												DialogUtility.showRunorInstallGame(activity,
														url2, gameCode, getAdKey(), new Runnable() {
															@Override
															public void run() {
																sendWebViewCloseLog(4);
																close();
															}
														});
												break;
											case "/purchase":
												// /purchase?productCode=&callback=
												String productCode = uri.getQueryParameter("productCode");
												// The callback is stored even when the product code
												// turns out to be missing.
												purchaseCallback = uri.getQueryParameter("callback");
												if (TextUtils.isEmpty(productCode)) {
													Log.d(TAG, "/purchase productCode is null or empty");
													// The failure alert is posted to the UI thread and
													// skipped while the activity is finishing.
													activity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															if (resourceContext != null) {
																try {
																	AlertDialog.Builder ab = new AlertDialog.Builder(activity);
																	String msg = resourceContext.getString(Utils.getStringId(resourceContext, "nm_promotion_v2_purchase_fail"));
																	String confirm = resourceContext.getString(Utils.getStringId(resourceContext, "nm_promotion_v2_confirm"));
																	ab.setMessage(msg);
																	ab.setPositiveButton(confirm, null);
																	if (!activity.isFinishing()) {
																		ab.create().show();
																	}
																}
																catch (Resources.NotFoundException e) {
																	e.printStackTrace();
																}
															}
														}
													});
													reportResult("DEEPLINK", -5211202, "productCode is null or empty");
													return;
												}

												int seq = 0;
												if (currentPromotion != null) {
													seq = currentPromotion.optInt("seq", 0);
												}

												String trackingId = (((trackingIdList != null) && (trackingIdList.size() > currentIndex)) ? trackingIdList.get(currentIndex) : "");

												// The purchase URI carries the entry's tracking id,
												// seq and a targeting token for the product.
												String domainAuthorization = Promotion.getInstance().getTargetingToken(seq, productCode);
												Uri purchaseUri = PromotionDeepLinkManager.getPurchaseUri(trackingId, productCode, seq, domainAuthorization);
												PromotionDeepLinkManager.startDeepLink(purchaseUri);

												sendClickLog(5, productCode);
												break;
											case "/reward":
												if (uiViewListener != null) {
													uiViewListener.onRewarded();
												}
												// reward 파라미터 예제
												// promotionsdk://nmwebview/reward?callback=
												// promotionsdk://nmwebview/reward?callback=xxx
												String rewardCallback = uri.getQueryParameter("callback");
												if (!TextUtils.isEmpty(rewardCallback)) {
													linkWebView.loadUrl("javascript:" + rewardCallback + "()");
												}
												break;
											case "/paste":
												// promotionsdk://nmwebview/paste?callback=
												String pasteCallback = uri.getQueryParameter("callback");
												String clipData = Utils.getClipData(activity);
												Log.v("clipData", clipData);
												if (!TextUtils.isEmpty(pasteCallback)) {
													if (!TextUtils.isEmpty(clipData)) {
														// JSONObject.quote wraps the clipboard text as a
														// quoted, escaped JavaScript string literal.
														linkWebView.loadUrl("javascript:" + pasteCallback + "(" + JSONObject.quote(clipData) + ")");
													} else {
														Log.w(TAG, "clipData is null or empty");
														reportResult("DEEPLINK", -5211203, "clipData is null or empty");
													}
												} else {
													reportResult("DEEPLINK", -5211204, "callbackString is null or empty");
												}
												break;
											case "/skulist":
												String sku = PromotionDataManager.getSkuList(context);
												Log.d(TAG, "skuList: " + sku);
												if (!TextUtils.isEmpty(sku)) {
													// Stores the SKU list in the page's sessionStorage
													// under "SkuList", then calls the optional callback.
													String loadUrl = "javascript:(" + "function(){window.sessionStorage.setItem('SkuList','" + sku + "');})()";
													linkWebView.loadUrl(loadUrl);
												}
												String skulistCallback = uri.getQueryParameter("callback");
												if (!TextUtils.isEmpty(skulistCallback)) {
													linkWebView.loadUrl("javascript:" + skulistCallback + "()");
												}
												break;
											default:
												Log.w(TAG, "undefined path.");
												break;
										}
									}
									else if (host.equalsIgnoreCase("app.event.manager")) {
										sendClickLog(4, "");
										sendWebViewCloseLog(3);

										PromotionDeepLinkManager.startDeepLink(uri);

										// Here the promotion is closed through the Promotion
										// singleton, while checkUrlLoading calls closeAll for the
										// same host.
										Promotion.getInstance().close();
										Promotion.getInstance().setIsCalledPromotion(false);
									}
									else {
										Uri deepLinkUri = PromotionDeepLinkManager.appendClose(encLinkUrl);
										String callback = Promotion.getInstance().getCallback();
										if (TextUtils.isEmpty(callback)) {
											// Without a registered callback, the promotion scheme
											// name is used as the callback.
											callback = PROMOTION_SCHEME;
										}
										deepLinkUri = PromotionDeepLinkManager.appendCallback(deepLinkUri.toString(), callback);

										PromotionDeepLinkManager.startDeepLink(deepLinkUri);

										sendClickLog(4, "");
									}

									return;
								}
								else if (scheme.equalsIgnoreCase("intent")) {
									Intent intent = null;
									try {
										intent = Intent.parseUri(encLinkUrl, Intent.URI_INTENT_SCHEME);
										activity.startActivity(intent);
									}
									catch (URISyntaxException e) {
										e.printStackTrace();
									}
									catch (ActivityNotFoundException e) {
										e.printStackTrace();

										if (intent != null) {
											// Intent 문법에 사용된 browser_fallback_url 하위 URL을 호출
											String fallbackUrl = intent.getStringExtra("browser_fallback_url");
											if (!TextUtils.isEmpty(fallbackUrl)) {
												linkWebView.loadUrl(fallbackUrl);
												return;
											}

											// 마켓을 통해 설치 주소를 호출
											String packageName = intent.getPackage();
											if (!TextUtils.isEmpty(packageName)) {
												Intent installIntent = new Intent(Intent.ACTION_VIEW,
														Uri.parse("market://details?id=" + packageName));
												try {
													activity.startActivity(installIntent);
												} catch (ActivityNotFoundException ex) {
													ex.printStackTrace();
												}
												return;
											}
										}
									}
									return;
								}
								else if (scheme.equalsIgnoreCase("kakaotalk")) {
									try {
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(encLinkUrl));
										activity.startActivity(intent);
									}
									catch (ActivityNotFoundException e) {
										activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk")));
									}

									return;
								}
								else if (scheme.equalsIgnoreCase("market")) {
									url = encLinkUrl;
									int adKey = getAdKey();
									if (adKey != 0) {
										url = ReferralReceiver.makeReferralUrl(url, adKey);
									}

									try {
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
										activity.startActivity(intent);
									}
									catch (ActivityNotFoundException e) {
										e.printStackTrace();
									}
									return;
								}
								else if (encLinkUrl.startsWith(PROMOTION_SCHEME)) {
									if (host.equals("click")) {
										if (path.equals("/deeplink")) {
											String deeplink = uri.getQueryParameter("url");
											if (!TextUtils.isEmpty(deeplink)) {
												PromotionDeepLinkManager.startDeepLink(Uri.parse(deeplink));
											}
											else {
												Log.e(TAG, "click event: deeplink url is null");
											}
										}
									}
									return;
								}
								else if (encLinkUrl.startsWith(COMMONWEBSHOP_SCHEME)) {
									if (host.equals("click")) {
									}
									return;
								}
								else if (encLinkUrl.toLowerCase().contains("http://[run]".toLowerCase())) {
									Log.d(TAG, "RUN WINDOW");
									sendClickLog(3, "");
									String gameCode = encLinkUrl.substring("http://[run]".length());
									DialogUtility.showRunorInstallGame(activity,
											gameUrl, gameCode, getAdKey(), new Runnable() {
												@Override
												public void run() {
													sendWebViewCloseLog(4);
													close();
												}
											});
									return;
								}
								// 새창으로...
								else if (encLinkUrl.toLowerCase().contains("http://[blankLink]".toLowerCase())) {
									Log.d(TAG, "NEW WINDOW");
									sendClickLog(2, "");

									String sep = "http://[blankLink]";
									String encUrl = encLinkUrl.substring(sep.length());
									encUrl = checkValidProtocol(encUrl);

									try {
										url = encUrl;
										int adKey = getAdKey();
										if (adKey != 0) {
											url = ReferralReceiver.makeReferralUrl(url, adKey);
										}

										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
										activity.startActivity(intent);
									}
									catch (Exception e) {
										e.printStackTrace();
									}

									return;
								}
								// userId를 붙여서 링크 웹뷰로 이동
								else if (encLinkUrl.toLowerCase().contains("http://[userIdLink]".toLowerCase())) {
									Log.d(TAG, "USERID WINDOW");
									sendClickLog(1, "");

									setLinkWebViewUI();

									String sep = "http://[userIdLink]";
									String encUrl = encLinkUrl.substring(sep.length());
									encUrl = checkValidProtocol(encUrl);

									if (encUrl.contains("?")) {
										url = encUrl + "&userId=" + playerID;
									} else {
										url = encUrl + "?userId=" + playerID;
									}
									linkWebView.loadUrl(url);
									return;
								}
								// 링크 웹뷰로 이동
								else if (encLinkUrl.toLowerCase().contains("http://[selfLink]".toLowerCase())) {
									Log.d(TAG, "CURRENT WINDOW");
									sendClickLog(1, "");

									setLinkWebViewUI();

									String sep = "http://[selfLink]";
									String encUrl = encLinkUrl.substring(sep.length());
									encUrl = checkValidProtocol(encUrl);
									url = encUrl;
									linkWebView.loadUrl(url);
									return;
								}
								else if (TextUtils.isEmpty(encLinkUrl) || encLinkUrl.startsWith("#")) {
									return;
								}
								else {
									Log.d(TAG, "DEFAULT WINDOW");
									sendClickLog(1, "");

									setLinkWebViewUI();
									url = encLinkUrl;
									linkWebView.loadUrl(url);
								}
							}
						});
					}

					((ViewGroup) view).addView(imageView);

					// Each image is tested on its own scaled height, not on the total, so the hint
					// appears only if a single image exceeds the limit.
					checkDownUiVisible(scaledHeight);

					// The open event is logged once per render, when the first image is added.
					if (i == 0) {
						sendWebViewOpenLog();
					}
				}
			}
		});
	}

	/**
	 * Switches an image entry to the link WebView: hides the image list, shows the link frame and
	 * enables the error layout. It also marks the history for clearing after the first page, turns
	 * on the controller bar and shows progress.
	 */
	private void setLinkWebViewUI() {
		isErrorViewEnable = true;

		imageViewScrollView.setVisibility(View.GONE);
		linkWebViewFrame.setVisibility(View.VISIBLE);

		isShowLinkWebView = true;
		isClearLinkViewHistory = true;

		setControllerBar(true);
		setProgressBar(View.VISIBLE);
	}

	/**
	 * Arms a one-shot listener that hides the scroll hint at the first scroll of mainView. It
	 * works in landscape only, the same condition as setDownUiVisibility.
	 */
	private void setMainViewScrollChangedListener() {
		if (activity == null) {
			return;
		}

		if (Configuration.ORIENTATION_LANDSCAPE != activity.getResources().getConfiguration().orientation) {
			return;
		}

		if (mainView == null) {
			return;
		}

		final ViewTreeObserver.OnScrollChangedListener onScrollChangeListener = new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				Log.v(TAG, "Scroll changed");

				ViewTreeObserver vto = mainView.getViewTreeObserver();
				if (vto != null && vto.isAlive()) {
					Log.v(TAG, "Scroll removed");
					vto.removeOnScrollChangedListener(this);
				}

				setDownUiVisibility(View.GONE);
			}
		};

		// The listener is registered on a later main-thread turn via post instead of immediately.
		mainView.post(new Runnable() {
			@Override
			public void run() {
				mainView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangeListener);
			}
		});
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.P)
	private void setOnApplyWindowInsetsListener() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			Log.d(TAG, "setOnApplyWindowInsetsListener");

			linkWebView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
					boolean isFullScreenMode = (0 != (systemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
					if ((configuration != null && configuration.isUseDim()) || !isFullScreenMode) {
						Log.d(TAG, "onApplyWindowInsets : " + ((configuration != null && configuration.isUseDim()) ? "useDim true" : "not FullScreenMode"));
						return windowInsets;
					}

					if (windowInsets == null) {
						Log.d(TAG, "onApplyWindowInsets : WindowInsets is null");
						return windowInsets;
					}

					DisplayCutout cutout = windowInsets.getDisplayCutout();
					if (cutout == null) {
						Log.d(TAG, "onApplyWindowInsets : displayCutout is null");
						return windowInsets;
					}

					int safeInsetTop = cutout.getSafeInsetTop();
					int safeInsetBottom = cutout.getSafeInsetBottom();
					int safeInsetLeft = cutout.getSafeInsetLeft();
					int safeInsetRight = cutout.getSafeInsetRight();

					Log.d(TAG, "safeInsets(original): " + safeInsetLeft + ", " + safeInsetTop + ", " + safeInsetRight + ", " + safeInsetBottom);

					FrameLayout safeAreaMarginLayout = (FrameLayout)findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_promotion_safe_area"));
					if (safeAreaMarginLayout != null) {
						FrameLayout.LayoutParams safeAreaMarginLp = (FrameLayout.LayoutParams)safeAreaMarginLayout.getLayoutParams();
						safeAreaMarginLp.topMargin = safeInsetTop;
						safeAreaMarginLp.bottomMargin = safeInsetBottom;
						safeAreaMarginLayout.setLayoutParams(safeAreaMarginLp);
					}

					if (closeButton != null) {
						FrameLayout.LayoutParams closeButtonLp = (FrameLayout.LayoutParams)closeButton.getLayoutParams();
						closeButtonLp.rightMargin = safeInsetRight;
						closeButton.setLayoutParams(closeButtonLp);
					}

					if (configuration != null && configuration.isUseTitleBar()) {
						if (titleTextView != null) {
							LinearLayout.LayoutParams titleTextViewLp = (LinearLayout.LayoutParams)titleTextView.getLayoutParams();
							titleTextViewLp.leftMargin = Utils.dpToPixel(50, getContext()) + safeInsetLeft;
							titleTextViewLp.rightMargin = Utils.dpToPixel(50, getContext()) + safeInsetRight;
							titleTextView.setLayoutParams(titleTextViewLp);
						}
					}

					if (configuration != null && configuration.isUseFloatingBackButton()) {
						if (floatingBackButton != null) {
							LinearLayout.LayoutParams floatingBackButtonLp = (LinearLayout.LayoutParams)floatingBackButton.getLayoutParams();
							floatingBackButtonLp.leftMargin = Utils.dpToPixel(18, getContext()) + safeInsetLeft;
							floatingBackButton.setLayoutParams(floatingBackButtonLp);
						}
					}

					if (checkBoxLayout != null) {
						LinearLayout.LayoutParams checkBoxLayoutLp = (LinearLayout.LayoutParams)checkBoxLayout.getLayoutParams();
						checkBoxLayoutLp.leftMargin = Utils.dpToPixel(5, getContext()) + safeInsetLeft;
						checkBoxLayout.setLayoutParams(checkBoxLayoutLp);
					}

					if (configuration != null && configuration.isUseControllerBar()) {
						if (controllerLayout != null) {
							controllerLayout.setPadding(safeInsetLeft, 0, safeInsetRight, 0);
						}
					}

					savedSafeInsetTop = safeInsetTop;
					savedSafeInsetBottom = safeInsetBottom;
					savedSafeInsetLeft = safeInsetLeft;
					savedSafeInsetRight = safeInsetRight;

					savedDisplayCutout = true;

					savedBoundingRect = new ArrayList<Rect>();
					List<Rect> rects = cutout.getBoundingRects();
					if (rects != null && rects.size() > 0) {
						DisplayMetrics dm = new DisplayMetrics();
						activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
						for (Rect rect : rects) {
							// Skips rects already inside the top margin; for example, with a top
							// inset of 80, a notch rect whose bottom is 80 is left out.
							if (safeInsetTop != 0) {
								if (safeInsetTop >= rect.bottom) {
									Log.d(TAG, "skip top bounding rect");
									continue;
								}
							}
							if (safeInsetBottom != 0) {
								// Skips rects inside the bottom band; for example, with a 2400 px
								// real height and a 60 px bottom inset, rects starting at y 2340
								// or lower down are left out.
								if ((dm.heightPixels - safeInsetBottom) <= rect.top) {
									Log.d(TAG, "skip bottom bounding rect");
									continue;
								}
							}
							savedBoundingRect.add(rect);
						}
					}

					savedOrientation = activity.getResources().getConfiguration().orientation;

					callJSCutout();

					return windowInsets;
				}
			});
		}
	}

	/**
	 * Resets progress to 0 on every call, and is a no-op when the configuration has no progress
	 * bar.
	 */
	private void setProgressBar(int visibility) {
		if (configuration != null && configuration.isUseProgressBar()) {
			if (progressBar != null) {
				progressBar.setProgress(0);
				progressBar.setVisibility(visibility);
			}
		}
	}

	/**
	 * Shows refresh and hides stop after a load ends; setStop is its counterpart when a page
	 * starts.
	 */
	private void setRefresh() {
		if (configuration != null && configuration.isUseControllerBar() && controllerLayout != null) {
			if (configuration.getControllerBarConfiguration().isUseRefresh()) {
				if (refreshButton != null && stopButton != null) {
					refreshButton.setVisibility(View.VISIBLE);
					stopButton.setVisibility(View.GONE);
				}
			}
		}
	}

	private void setStop() {
		if (configuration != null && configuration.isUseControllerBar() && controllerLayout != null) {
			if (configuration.getControllerBarConfiguration().isUseRefresh()) {
				if (refreshButton != null && stopButton != null) {
					stopButton.setVisibility(View.VISIBLE);
					refreshButton.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Image entries have no page title, so a fixed literal title is shown when the title bar is
	 * enabled; otherwise the bar is hidden.
	 */
	private void setTitleZalvovanText() {
		if (configuration != null && configuration.isUseTitleBar()) {
			if (titlebarLayout != null && titleTextView != null) {
				titlebarLayout.setVisibility(View.VISIBLE);
				titleTextView.setVisibility(View.VISIBLE);
				titleTextView.setText("Zalvovan");
			}
		} else {
			if (titlebarLayout != null && titleTextView != null) {
				titlebarLayout.setVisibility(View.GONE);
				titleTextView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies a title only when the reporting WebView is the one in front: the entry's WebView, or
	 * the link WebView over an image entry. Titles that are empty, contain "://" or are longer
	 * than 50 characters are blanked.
	 */
	private void setTitleText(final WebView webView, String title) {
		if (titleTextView == null) {
			Log.w(TAG, "titleTextView is null");
			return;
		}
		if (TextUtils.isEmpty(title) || title.contains("://") || title.length() > 50) {
			title = "";
		}

		View currView = getCurrentView();
		if (currView == null) {
			return;
		}

		boolean ret = false;

		if (currView instanceof WebView) {
			if (currView != webView) {
				ret = true;
			}
		}
		else {
			if (!isShowLinkWebView || linkWebView != webView) {
				ret = true;
			}
		}

		if (ret) {
			return;
		}

		titleTextView.setText(title);
	}

	/**
	 * Presents the entry at currentIndex after a move or a configuration change. A WebView entry
	 * gets the error or content layout from errorPromotionUrlList and is reattached to
	 * webViewLayout if it sits elsewhere. Its title, scroll hint and buttons are refreshed, and an
	 * open event is logged. An image entry is re-rendered, and an open link page gets the same
	 * error check.
	 */
	private void showCurrentView() {
		View currView = getCurrentView();
		if (currView == null) {
			return;
		}

		if (currView instanceof WebView) {
			isErrorViewEnable = true;

			if (imageViewScrollView != null) {
				if (imageViewScrollView.getVisibility() != View.GONE) {
					imageViewScrollView.setVisibility(View.GONE);
				}
			}

			WebView webView = (WebView) currView;

			boolean isError = false;
			String url = webView.getUrl();
			if (errorPromotionUrlList != null) {
				for (String errorUrl : errorPromotionUrlList) {
					Log.v(TAG, "errorUrl : " + errorUrl);
					Log.v(TAG, "url : " + url);
					if (!TextUtils.isEmpty(url)) {
						if (url.equals(errorUrl)) {
							isError = true;
							break;
						}
					}
				}
			}
			Log.v(TAG, "isError : " + isError);

			if (isError) {
				if (mainView != null) {
					if (mainView.getVisibility() != View.GONE) {
						mainView.setVisibility(View.GONE);
					}
				}
				if (webViewLayout != null) {
					if (webViewLayout.getVisibility() != View.GONE) {
						webViewLayout.setVisibility(View.GONE);
					}
				}
				if (errorView != null) {
					if (errorView.getVisibility() != View.VISIBLE) {
						errorView.setVisibility(View.VISIBLE);
					}
				}
				if (titleTextView != null) {
					if (titleTextView.getVisibility() != View.INVISIBLE) {
						titleTextView.setVisibility(View.INVISIBLE);
					}
				}
				// After a re-init the WebView may still sit in the old layout's frame, so it is
				// moved into the current webViewLayout.
				if (currView.getParent() != null) {
					if (webViewLayout != null) {
						if (currView.getParent() != webViewLayout) {
							((FrameLayout) currView.getParent()).removeView(currView);
							webViewLayout.addView(currView);
						}
					}
				}
			} else {
				if (mainView != null) {
					if (mainView.getVisibility() != View.VISIBLE) {
						mainView.setVisibility(View.VISIBLE);
					}
				}
				if (webViewLayout != null) {
					if (webViewLayout.getVisibility() != View.VISIBLE) {
						webViewLayout.setVisibility(View.VISIBLE);
					}
				}
				if (errorView != null) {
					if (errorView.getVisibility() != View.GONE) {
						errorView.setVisibility(View.GONE);
					}
				}
				if (titleTextView != null) {
					if (titleTextView.getVisibility() != View.VISIBLE) {
						titleTextView.setVisibility(View.VISIBLE);
					}
				}
				if (currView.getParent() != null) {
					if (webViewLayout != null) {
						if (currView.getParent() != webViewLayout) {
							((FrameLayout) currView.getParent()).removeView(currView);
							webViewLayout.addView(currView);
						}
					}
				}
			}
			currView.setVisibility(View.VISIBLE);

			if (viewLoadErrorList != null) {
				// Reads the slot directly, so viewLoadErrorList must have a slot for currentIndex.
				ViewState viewState = viewLoadErrorList.get(currentIndex);
				if (ViewState.LoadSuccess == viewState) {
					JSONObject currentPromotion = getCurrentPromotion();
					int viewTypeCode = currentPromotion.optInt("webViewTypeCd", -1);
					if (viewTypeCode != 3) {
						setDownUiVisibility(View.VISIBLE);
					}

					// KITKAT에서는 DeepLink 호출을 위해
					if (Build.VERSION.SDK_INT == 19 && viewTypeCode == 3
							&& currentPromotion.optString("fileUrl").equalsIgnoreCase(url)) {
						Log.d(TAG, "call callLoadDeeplink() for KITKAT");
						webView.loadUrl("javascript:callLoadDeeplink()");
					}
				}
			}

			if (titleTextView != null) {
				String title = webView.getTitle();
				if (TextUtils.isEmpty(title) || title.contains("://") || title.length() > 50) {
					title = "";
				}
				titleTextView.setText(title);
			}

			setControllerBar(true);
			setBackForward(webView);
			setFloatingBack(webView);
			setRefresh();

			sendWebViewOpenLog();
		}
		else {
			if (imageViewScrollView != null) {
				if (imageViewScrollView.getVisibility() != View.VISIBLE) {
					imageViewScrollView.setVisibility(View.VISIBLE);
				}
			}
			if (webViewLayout != null) {
				if (webViewLayout.getVisibility() != View.GONE) {
					webViewLayout.setVisibility(View.GONE);
				}
			}
			if (errorView != null) {
				if (errorView.getVisibility() != View.GONE) {
					errorView.setVisibility(View.GONE);
				}
			}
			if (titleTextView != null) {
				if (titleTextView.getVisibility() != View.VISIBLE) {
					titleTextView.setVisibility(View.VISIBLE);
				}
			}

			// May close the entry, and so move to the next one, when its cached HTML is missing or
			// it is not an image entry.
			setImageLayout();
			if (!isShowLinkWebView) {
				setTitleZalvovanText();
				setControllerBar(false);
			}
			else {
				if (linkWebView != null) {
					if (linkWebView.getVisibility() == View.VISIBLE) {
						isErrorViewEnable = true;
						boolean isError = false;
						String url = linkWebView.getUrl();
						if (errorPromotionUrlList != null) {
							for (String errorUrl : errorPromotionUrlList) {
								Log.v(TAG, "errorUrl : "+errorUrl);
								Log.v(TAG, "linkWebView url : "+url);
								if (!TextUtils.isEmpty(url)) {
									if (url.equals(errorUrl)) {
										isError = true;
										break;
									}
								}
							}
						}

						if (isError) {
							if (mainView != null) {
								if (mainView.getVisibility() != View.GONE) {
									mainView.setVisibility(View.GONE);
								}
							}
							if (errorView != null) {
								if (errorView.getVisibility() != View.VISIBLE) {
									errorView.setVisibility(View.VISIBLE);
								}
							}
							if (titleTextView != null) {
								if (titleTextView.getVisibility() != View.INVISIBLE) {
									titleTextView.setVisibility(View.INVISIBLE);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Moves to the next entry. It frees the current view before advancing, because
	 * closeCurrentView reads currentIndex. It then presents and logs the new entry and resets the
	 * today checkbox and row for it. Floating back stays hidden until a page can go back.
	 */
	private void showNextWebView() {
		Log.d(TAG, "WebViewPopup " + currentIndex + "'s popUp closed");

		// for memory management
		closeCurrentView();

		currentIndex++;

		showCurrentView();

		JSONObject currentPromotion = getCurrentPromotion();

		sendAttributionOpenLog(currentPromotion);

		if (checkBox != null) {
			checkBox.setChecked(false);
		}
		if (currentPromotion != null) {
			if (checkBoxLayout != null) {
				String todayEnableFlag = currentPromotion.optString("todayEnableFlag", "N");
				if (todayEnableFlag.equals("Y")) {
					checkBoxLayout.setVisibility(View.VISIBLE);
				} else {
					checkBoxLayout.setVisibility(View.GONE);
				}
			}

			if (floatingBackButton != null) {
				floatingBackButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 다운 UI 애니메이션 처리
	 * 이동 시작 y축 좌표 -30
	 * @param view
	 */
	private void startDownUiAnimation(View view) {
		// repeatCount 1 adds one repeat, so the 500 ms slide plays twice.
		TranslateAnimation downAnim = new TranslateAnimation(0, 0, -30, 0);
		downAnim.setRepeatCount(1);
		downAnim.setDuration(500);
		view.startAnimation(downAnim);
	}

	/**
	 * Routes a URL about to load in a WebView: true means it was handled and WebView must not load
	 * it, false lets the load go on. Cross-promotion entries post an attribution click on every
	 * call, before any check, including loads of the entry's own fileUrl.
	 */
	public boolean checkUrlLoading(WebView view, String url) {
		Log.v(TAG, "checkUrlLoading " + url);

		boolean ret = false;

		JSONObject currPromotion = getCurrentPromotion();

		boolean isCrossPromotionView = isCrossPromotionView(currPromotion);
		if (isCrossPromotionView) {
			sendAppClick();
		}

		if (TextUtils.isEmpty(url)) {
			Log.w(TAG, "url is null or empty.");
			return ret;
		}

		Uri uri = Uri.parse(url);
		if (uri == null) {
			Log.w(TAG, "Uri.parse(url) is null.");
			return ret;
		}

		String scheme = uri.getScheme();
		String host = uri.getHost();
		String path = uri.getPath();

		Log.d(TAG, "scheme: " + scheme + ", host: " + host + ", path: " + path);

		if (TextUtils.isEmpty(scheme)) {
			Log.d(TAG, "scheme is null of empty.");
			return ret;
		}

		// The SDK's own scheme is always consumed, whatever its host or path.
		if (scheme.equalsIgnoreCase(PromotionDeepLinkManager.getScheme())) {	// promotionsdk
			if (TextUtils.isEmpty(host)) {
				Log.w(TAG, "host is null or empty");
				return true;
			}

			if (host.equalsIgnoreCase("nmwebview")) {
				if (TextUtils.isEmpty(path)) {
					Log.w(TAG, "path is null or empty");
					return true;
				}

				int cmd = -1;

				// The path is mapped to a command number first; an unknown path falls to the
				// default, which only logs.
				switch (path) {
					case "/show":
						cmd = 0;
						break;
					case "/run":
						cmd = 1;
						break;
					case "/purchase":
						cmd = 2;
						break;
					case "/reward":
						cmd = 3;
						break;
					case "/paste":
						cmd = 4;
						break;
					case "/skulist":
						cmd = 5;
						break;
					default:
						break;
				}

				switch (cmd) {
					case 0:
						// url 이동
						String url1 = uri.getQueryParameter("url");
						Log.d(TAG, "/show url:" + url1);
						if (TextUtils.isEmpty(url1)) {
							Log.d(TAG, "/show url is null or empty");
							reportResult("DEEPLINK", -5211201, "url is null or empey");
							return true;
						}
						sendClickLog(2, "");
						int adKey1 = getAdKey();
						if (adKey1 != 0) {
							url1 = ReferralReceiver.makeReferralUrl(url1, adKey1);
						}
						PromotionDeepLinkManager.startDeepLink(Uri.parse(url1));
						return true;
					case 1:
						// 게임 실행
						// promotionsdk://nmwebview/run?gamecode=
						String gameCode = uri.getQueryParameter("gamecode");
						Log.d(TAG, "/run gameCode:" + gameCode);
						if (TextUtils.isEmpty(gameCode)) {
							Log.d(TAG, "/run gameCode is null or empty");
							reportResult("DEEPLINK", -5211200, "gameCode is null or empty");
							return true;
						}
						sendClickLog(3, "");
						String url2 = SessionImpl.getInstance().getUrl("gameInfoUrl");
						DialogUtility.showRunorInstallGame(activity, url2, gameCode, getAdKey(), new Runnable() {
							@Override
							public void run() {
								sendWebViewCloseLog(4);
								close();
							}
						});
						return true;
					case 2:
						// 결재
						// promotionsdk://nmwebview/purchase?productCode=&callback=
						String productCode = uri.getQueryParameter("productCode");
						purchaseCallback = uri.getQueryParameter("callback");
						if (TextUtils.isEmpty(productCode)) {
							Log.d(TAG, "/purchase productCode is null or empty");
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (resourceContext != null) {
										try {
											AlertDialog.Builder ab = new AlertDialog.Builder(activity);
											String msg = resourceContext.getString(Utils.getStringId(resourceContext, "nm_promotion_v2_purchase_fail"));
											String confirm = resourceContext.getString(Utils.getStringId(resourceContext, "nm_promotion_v2_confirm"));
											ab.setMessage(msg);
											ab.setPositiveButton(confirm, null);
											if (!activity.isFinishing()) {
												ab.create().show();
											}
										}
										catch (Resources.NotFoundException e) {
											e.printStackTrace();
										}
									}
								}
							});
							reportResult("DEEPLINK", -5211202, "productCode is null or empty");
							return true;
						}

						int seq = 0;
						if (currPromotion != null) {
							seq = currPromotion.optInt("seq", 0);
						}

						String trackingId = (((trackingIdList != null) && (trackingIdList.size() > currentIndex)) ? trackingIdList.get(currentIndex) : "");

						String domainAuthorization = Promotion.getInstance().getTargetingToken(seq, productCode);
						Uri purchaseUri = PromotionDeepLinkManager.getPurchaseUri(trackingId, productCode, seq, domainAuthorization);
						PromotionDeepLinkManager.startDeepLink(purchaseUri);

						sendClickLog(5, productCode);
						return true;
					case 3:
						if (uiViewListener != null) {
							uiViewListener.onRewarded();
						}
						// reward 파라미터 예제
						// promotionsdk://nmwebview/reward?callback=
						// promotionsdk://nmwebview/reward?callback=xxx
						String rewardCallback = uri.getQueryParameter("callback");
						if (!TextUtils.isEmpty(rewardCallback)) {
							String loadUrl = "javascript:" + rewardCallback + "()";
							// Script callbacks run in the WebView that requested them.
							view.loadUrl(loadUrl);
						}
						return true;
					case 4:
						// promotionsdk://nmwebview/paste?callback=
						String pasteCallback = uri.getQueryParameter("callback");
						String clipData = Utils.getClipData(activity);
						Log.v("clipData", clipData);
						if (!TextUtils.isEmpty(pasteCallback)) {
							if (!TextUtils.isEmpty(clipData)) {
								String loadUrl = "javascript:" + pasteCallback + "(" + JSONObject.quote(clipData) + ")";
								view.loadUrl(loadUrl);
							} else {
								Log.w(TAG, "clipData is null or empty");
								reportResult("DEEPLINK", -5211203, "clipData is null or empty");
							}
						} else {
							Log.w(TAG, "callback is null or empty");
							reportResult("DEEPLINK", -5211204, "callbackString is null or empty");
						}
						return true;
					case 5:
						String sku = PromotionDataManager.getSkuList(context);
						Log.d(TAG, "skuList: " + sku);
						if (!TextUtils.isEmpty(sku)) {
							String loadUrl = "javascript:(" + "function(){window.sessionStorage.setItem('SkuList','" + sku + "');})()";
							view.loadUrl(loadUrl);
						}
						String skulistCallback = uri.getQueryParameter("callback");
						if (!TextUtils.isEmpty(skulistCallback)) {
							String loadUrl = "javascript:" + skulistCallback + "()";
							view.loadUrl(loadUrl);
						}
						return true;
					default:
						Log.w(TAG, "undefined path.");
						return true;
				}
			}
			else if (host.equalsIgnoreCase("app.event.manager")) {
				PromotionDeepLinkManager.startDeepLink(uri);

				Promotion.getInstance().setIsCalledPromotion(false);

				sendClickLog(4, "");
				sendWebViewCloseLog(3);

				closeAll();
			}
			else {
				// Any other host is forwarded with close and callback parameters added.
				Uri deepLinkUri = PromotionDeepLinkManager.appendClose(url);
				String callback = Promotion.getInstance().getCallback();
				if (TextUtils.isEmpty(callback)) {
					callback = PROMOTION_SCHEME;
				}
				deepLinkUri = PromotionDeepLinkManager.appendCallback(deepLinkUri.toString(), callback);

				PromotionDeepLinkManager.startDeepLink(deepLinkUri);

				sendClickLog(4, "");
			}
			return true;
		}	// 그외 외부앱들
		else if (scheme.equalsIgnoreCase("intent")) {
			Intent intent = null;
			try {
				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);
				activity.startActivity(intent);
			}
			catch (URISyntaxException e) {
				e.printStackTrace();
			}
			catch (ActivityNotFoundException e) {
				e.printStackTrace();

				// If no app handles the intent, the fallback URL loads in the same WebView;
				// otherwise the store page for the intent's package opens.
				if (intent != null) {
					// Intent 문법에 사용된 browser_fallback_url 하위 URL을 호출
					String fallbackUrl = intent.getStringExtra("browser_fallback_url");
					if (!TextUtils.isEmpty(fallbackUrl)) {
						view.loadUrl(fallbackUrl);
						return true;
					}

					// 마켓을 통해 설치 주소를 호출
					String packageName = intent.getPackage();
					if (!TextUtils.isEmpty(packageName)) {
						Intent installIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + packageName));
						try {
							activity.startActivity(installIntent);
						} catch (ActivityNotFoundException ex) {
							ex.printStackTrace();
						}
						return true;
					}
				}
			}
			return true;
		}
		else if (scheme.equalsIgnoreCase("kakaotalk")) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(intent);
			}
			catch (ActivityNotFoundException e) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk")));
			}
			return true;
		}
		else if (scheme.equalsIgnoreCase("market")) {
			String mUrl = url;
			int adKey = getAdKey();
			if (adKey != 0) {
				mUrl = ReferralReceiver.makeReferralUrl(url, adKey);
			}

			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
				activity.startActivity(intent);
			}
			catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			return true;
		}	// 웹페이지에서 Promotion입장시(웹으로부터 DeepLink진입시)
		else if (url.startsWith(PROMOTION_SCHEME)) {
			if (host.equals("click")) {
				if (path.equals("/deeplink")) {
					String deeplink = uri.getQueryParameter("url");
					if (!TextUtils.isEmpty(deeplink)) {
						PromotionDeepLinkManager.startDeepLink(Uri.parse(deeplink));
					}
					else {
						Log.e(TAG, "click event: deeplink url is null");
					}
				}
			}
			return true;
		}
		else if (url.startsWith(COMMONWEBSHOP_SCHEME)) {
			return true;
		}
		else if (url.startsWith("http://receiveRewardOk") || url.startsWith("http://receiverewardok")) {
			if (uiViewListener != null) {
				uiViewListener.onRewarded();
			}
			// 해당 키워드 'action='+주소가 있다면 리로딩시킴
			int index = url.indexOf("action=");
			if (index > -1) {
				url = url.substring(index + "action=".length());
				Log.v(TAG, "reload url : "+url);
				view.loadUrl(url);
			}
			return true;
		}
		else if (url.contains("couponInput") || url.contains("couponinput")) {
			String clipData = Utils.getClipData(activity);
			Log.v("clipData", clipData);
			if (!TextUtils.isEmpty(clipData)) {
				view.loadUrl("javascript:inputApply(" + JSONObject.quote(clipData) + ")");
			} else {
				Log.w(TAG, "clipData is null or empty");
			}
			return true;
		}

		// Anything else loads normally. A navigation away from the entry's own fileUrl is logged
		// as click 1.
		if (currPromotion != null) {
			if (!currPromotion.optString("fileUrl", "").equalsIgnoreCase(url)) {
				Log.d(TAG, "DEFAULT WINDOW");
				sendClickLog(1, "");
			}
		}
		return ret;
	}

	/**
	 * Closes the entry in front. It resets the link WebView and images, blanks the entry's
	 * WebView, hides the scroll hint and saves the today choice. It then either advances to the
	 * next entry and returns false, or on the last entry ends the dialog and returns true. After
	 * the final close, later calls repeat only the resets and return true.
	 */
	public boolean close() {
		if (linkWebViewFrame != null) {
			linkWebViewFrame.setVisibility(View.GONE);
			isShowLinkWebView = false;
			isClearLinkViewHistory = false;
			if (linkWebView != null) {
				linkWebView.loadUrl("about:blank");
			}
		}

		if (imageViewScrollView != null) {
			imageViewScrollView.smoothScrollTo(0, 0);
		}

		clearImageViewData();

		boolean ret = true;
		JSONObject currentPromotion = getCurrentPromotion();
		// 기존 WebView는 수동으로 내부 url을 닫게 해줘야 함!
		{
			View currView = getCurrentView();
			if (currView != null && currView instanceof WebView) {
				WebView webView = (WebView)currView;
				webView.loadUrl("about:blank");
			}
		}

		// Hiding the hint before moving on stops the previous entry's bounce from carrying over to
		// the next one.
		setDownUiVisibility(View.GONE);
		if (promotionList != null && currentIndex < promotionList.size() - 1) {
			processDoNotShowToday(currentPromotion);

			ret = false;

			// 다음 팝업으로 이동
			showNextWebView();
		}
		else {
			// Runs after the resets above, so a repeated final close still clears views but does
			// not notify the listener again.
			if (closeCallbackOnceFlag) {
				return true;
			}

			processDoNotShowToday(currentPromotion);

			// 해당 팝업 종료 동작
			closeAll();

			Log.d(TAG, "WebViewPopup closed");

			closeCallbackOnceFlag = true;

			Promotion.getInstance().setIsCalledPromotion(false);
		}

		return ret;
	}

	/**
	 * Ends the dialog right away, whatever entries remain; the listener is notified before
	 * dismiss.
	 */
	public void closeAll() {
		if (uiViewListener != null) {
			uiViewListener.onClosed();
		}

		dismiss();
	}

	@Override
	public void dismiss() {
		if (linkWebView != null) {
			linkWebView.loadUrl("about:blank");
		}

		View view = getCurrentView();
		if (view != null && view instanceof WebView) {
			WebView webView = (WebView)view;
			webView.loadUrl("about:blank");
		}

		if (mainView != null) {
			((ViewGroup) mainView).removeAllViews();
		}

		linkWebView = null;

		fullScreenView = null;

		super.dismiss();
	}

	protected String getDomain(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}

		String scheme = "://";
		int scheamIdx = url.indexOf(scheme);

		if (-1 == scheamIdx) {
			return null;
		}

		int start = scheamIdx + scheme.length();
		String subUrl = url.substring(start);

		String tokenSlash = "/";
		String tokenQuestion = "?";
		String domain = null;

		int containedIdx = subUrl.indexOf(tokenSlash);
		if (-1 == containedIdx) {
			containedIdx = subUrl.indexOf(tokenQuestion);
			if (-1 == containedIdx) {
				domain = subUrl;
			} else {
				domain = subUrl.substring(0, containedIdx);
			}
		} else {
			domain = subUrl.substring(0, containedIdx);
		}

		return domain;
	}

	@Override
	public void onBackPressed() {
		sendWebViewCloseLog(1);

		close();
	}

	/**
	 * Not a framework override; the owner calls it after a configuration change. It rebuilds the
	 * layout with state carried over, frees the bitmaps and presents the current entry again.
	 */
	public void onConfigurationChanged() {
		initViews();
		clearImageViewData();
		showCurrentView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			Window window = getWindow();
			if (window != null) {
				// Hardware acceleration is needed for WebView video playback.
				window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			}
		}

		initWebViewClient();
		initWebChromeClient();
		createWebView();

		modifyResourcesLocale();
		initViews();

		setCookiesForGingerbread();
		initPromotionViews();
		loadWebViews();
		PromotionLog.showPopupView();

		JSONObject currentPromotion = getCurrentPromotion();

		sendAttributionOpenLog(currentPromotion);
	}

	/**
	 * Pauses only the WebView in front: the entry's own, or the link WebView over an image entry.
	 */
	public void onPause() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			View currView = getCurrentView();
			if (currView == null) {
				return;
			}

			if (currView instanceof WebView) {
				Log.d(TAG, "webview onPause");
				((WebView) currView).onPause();
			}
			else if (isShowLinkWebView) {
				if (linkWebView != null && linkWebView.getVisibility() == View.VISIBLE) {
					Log.d(TAG, "linkWebView onPause");
					linkWebView.onPause();
				}
			}
		}
	}

	public void onResume() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			View currView = getCurrentView();
			if (currView == null) {
				return;
			}

			if (currView instanceof WebView) {
				Log.d(TAG, "webview onResume");
				((WebView) currView).onResume();
			}
			else if (isShowLinkWebView) {
				if (linkWebView != null && linkWebView.getVisibility() == View.VISIBLE) {
					Log.d(TAG, "linkWebView onResume");
					linkWebView.onResume();
				}
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (hasFocus) {
				PromotionViewConfiguration.ImmersiveMode mode = (configuration == null) ? PromotionViewConfiguration.ImmersiveMode.NONE : configuration.getUseImmersiveSticky();
				if (mode == PromotionViewConfiguration.ImmersiveMode.NONE) {
					Window window = getWindow();
					if (window != null) {
						View decorView = window.getDecorView();
						if (decorView != null) {
							decorView.setSystemUiVisibility(systemUiVisibility);
						}
					}
				} else if (mode == PromotionViewConfiguration.ImmersiveMode.USE) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						Window window = getWindow();
						if (window != null) {
							View decorView = window.getDecorView();
							if (decorView != null) {
								int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
										| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
										| View.SYSTEM_UI_FLAG_FULLSCREEN
										| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
								decorView.setSystemUiVisibility(uiOption);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Calls purchaseCallback(resultCode, productCode, purchaseData) with each value wrapped in
	 * single quotes. The call goes to the entry's WebView, or to the link WebView over an image
	 * entry; with no stored callback nothing happens.
	 */
	public void sendPurchaseResult(String resultCode, String productCode, String purchaseData) {
		if (TextUtils.isEmpty(purchaseCallback)) {
			Log.d(TAG, "purchaseCallback is null or empty.");
			return;
		}

		View currView = getCurrentView();
		if (currView == null) {
			return;
		}

		if (currView instanceof WebView) {
			Log.d(TAG, "webview sendPurchaseResult");
			((WebView) currView).loadUrl("javascript:" + purchaseCallback + "('" + resultCode + "', '" + productCode + "', '" + purchaseData + "')");
		}
		else if (isShowLinkWebView) {
			if (linkWebView != null && linkWebView.getVisibility() == View.VISIBLE) {
				Log.d(TAG, "linkWebView sendPurchaseResult");
				linkWebView.loadUrl("javascript:" + purchaseCallback + "('" + resultCode + "', '" + productCode + "', '" + purchaseData + "')");
			}
		}
	}

	/**
	 * Logs the current entry's close with the same fields as sendClickLog. Callers send it before
	 * close(), because close() may advance currentIndex.
	 */
	public void sendWebViewCloseLog(int actionCode) {
		JSONObject currentPromotion = getCurrentPromotion();
		if (currentPromotion == null) {
			return;
		}

		int seq = currentPromotion.optInt("seq", 0);
		int viewType = currentPromotion.optInt("webViewTypeCd", -1);

		String todayEnableFlag = currentPromotion.optString("todayEnableFlag", "N");
		int todayEnableYn = ((TextUtils.isEmpty(todayEnableFlag) ? false : todayEnableFlag.equals("Y") ? true : false) ? 1 : 2);

		String trackingId = (((trackingIdList != null) && (trackingIdList.size() > currentIndex)) ? trackingIdList.get(currentIndex) : "");

		JSONObject segmentInfo = currentPromotion.optJSONObject("segmentInfo");
		int csId = -1;
		long hId = -1;
		long sId = -1;
		if (segmentInfo != null) {
			csId = segmentInfo.optInt("csId", -1);
			hId = segmentInfo.optLong("hId", -1);
			sId = segmentInfo.optLong("sId", -1);
		}

		PromotionLog.closePopupView(webViewLocation, seq, csId, hId, sId, todayEnableYn, (currentIndex + 1), viewType, actionCode, trackingId);
	}

	/**
	 * None until the first load event. Loading from page start or an override, LoadSuccess from a
	 * clean finish, and LoadFail from onReceivedError until the next start.
	 */
	private enum ViewState {
		None,
		Loading,
		LoadSuccess,
		LoadFail,
	}

	/**
	 * Sorts ascending by priority, with a missing priority read as 0, so lower values are shown
	 * first.
	 */
	private class PromotionPriorityCompare implements Comparator<JSONObject> {
		@Override
		public int compare(JSONObject lhs, JSONObject rhs) {
			int ret = 0;

			int lhsPriority = lhs.optInt("priority", 0);
			int rhsPriority = rhs.optInt("priority", 0);

			if (lhsPriority > rhsPriority) {
				ret = 1;
			}
			else if (lhsPriority < rhsPriority) {
				ret = -1;
			}

			return ret;
		}
	}

	public static final String CLICK_HOST = "click";
}
