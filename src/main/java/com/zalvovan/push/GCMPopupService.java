/*
 * Turns an incoming push payload into either a direct launch or a floating overlay popup.
 * onStartCommand copies the extras into fields: the URL-decoded title and message, the image path,
 * url, pushId, and the csId/hId/sId values parsed from segmentInfo. When isShowPopup is false it
 * calls startActivity(int) at once. Otherwise, if SYSTEM_ALERT_WINDOW is granted, it inflates
 * nm_push_layout into an overlay window whose run button also ends in startActivity(int). That
 * method reads the fields, so they must be filled before it runs.
 */
package com.zalvovan.push;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.push.impl.PushNetwork;
import com.zalvovan.util.Utils;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class GCMPopupService extends Service {
	private static final String TAG = "net.zalvovan.push.GCMPopupService";
	
	/**
	 * Set in onStartCommand before any overlay is added; removePushLayout uses it whenever
	 * pushLayout is non-null.
	 */
	private WindowManager windowManager = null;
	private View pushLayout = null;
	
	private String title;
	private String message;
	private String imageUrl;
	private String url;
	private String pushId;
	
	/**
	 * Values from the segmentInfo JSON, -1 when absent; passed unchanged to the
	 * receivedPushExecute log call.
	 */
	private long csId = -1;
	private long hId = -1;
	private long sId = -1;
	
	@Override
	public void onDestroy()
	{
		Log.v(TAG, "onDestroy");
		super.onDestroy();
	}

	/**
	 * Percent-decodes as UTF-8, so '+' becomes a space and "%3Cb%3E" becomes "<b>". Any exception
	 * returns the input unchanged, so a null param comes back as null.
	 */
	private String decodeString(String param)
	{
		String decodedString = new String();
		try
		{
			decodedString = URLDecoder.decode(param, "UTF-8");
		}
		catch(Exception e)
		{
			decodedString = param;
		}
		
		return decodedString;
	}
	
	/**
	 * Walks every event up to END_DOCUMENT, remembering the name of the latest start tag. A TEXT
	 * event under a gameCode tag (any case) replaces the result, so
	 * <config><gameCode>ABC</gameCode></config> yields "ABC". An exception ends the walk and
	 * returns what was found so far, or "".
	 */
	private String loadGameCode(XmlPullParser parser)
	{
		String gameCode = "";
		try {
			int eventType = parser.getEventType();
			String currentTag = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = parser.getName();
				} else if (eventType == XmlPullParser.TEXT) {
					if (true == currentTag.equalsIgnoreCase("gameCode")) {
						gameCode = parser.getText();
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			Log.w(TAG, "nmconfiguration.xml file parsing fail. Send log with no gameCode.");
			e.printStackTrace();
		}

		return gameCode;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "GCMPopupService onStartCommand");
		ActivityManager.getInstance().setApplicationContext(getApplicationContext());
		
		if(intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				StringBuffer bundleLog = new StringBuffer();
				bundleLog.append("Push data : ");
				bundleLog.append(bundle.toString());
				for (String key : bundle.keySet()) {
					bundleLog.append("\n");
					bundleLog.append(key);
					bundleLog.append(" : ");
					bundleLog.append(bundle.get(key));
				}
				Log.d(TAG, bundleLog.toString());

				title = bundle.getString("title");
				message = bundle.getString("message");
				// Decoding comes before the HTML rendering below: "Hi%20%3Cb%3Eall%3C%2Fb%3E"
				// becomes "Hi <b>all</b>", which then shows "all" in bold.
				title = decodeString(title);
				message = decodeString(message);
				imageUrl = bundle.getString("pushPopupImageFilePath");
				url = bundle.getString("url");
				pushId = bundle.getString("pushId");

				// pushId 가 없으면 0을 넣어서 처리
				if (true == TextUtils.isEmpty(pushId))
				{
					pushId = "0";
				}

				// Expects JSON such as {"csId":3,"hId":10,"sId":7}; each missing key gives -1.
				// Malformed JSON leaves the three fields at their previous values.
				String plc = bundle.getString("segmentInfo");
				if (true != TextUtils.isEmpty(plc)) {
					try {
						JSONObject plcObject = new JSONObject(plc);
						csId = plcObject.optInt("csId", -1);
						hId = plcObject.optLong("hId",-1);
						sId = plcObject.optLong("sId",-1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// The popup is the default; only an explicit false takes the direct-launch path,
				// which cancels the notification given by notificationID.
				boolean isShowPopup = bundle.getBoolean("isShowPopup", true);

				if (false == isShowPopup) {
					int id = bundle.getInt("notificationID");
					startActivity(id);
				} else {
					if (Utils.checkPermission(this, "android.permission.SYSTEM_ALERT_WINDOW")) {
						windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

						// remove old push layout
						removePushLayout();
						final TextView tv;
						final ImageView imageView;

						int resId = Utils.getResourceId(getApplicationContext(), "layout", "nm_push_layout");
						// 0 means no nm_push_layout resource exists, so the service stops without
						// showing anything.
						if (0 == resId) {
							Log.e("ZalvovanS.Push", "Layout not found : " + "nm_push_layout" + ".xml");
							stopSelf();
							return super.onStartCommand(intent, flags, startId);
						}
						pushLayout = LayoutInflater.from(getApplicationContext()).inflate(resId, null);

						// close
						resId = Utils.getResourceId(getApplicationContext(), "id", "nm_push_close");
						Button b = (Button) pushLayout.findViewById(resId);
						b.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View view, MotionEvent event) {
								// Only the finger-up event removes the overlay and consumes the
								// touch; every event calls stopSelf.
								if (MotionEvent.ACTION_UP == event.getAction()) {
									removePushLayout();
									stopSelf();
									return true;
								} else {
									stopSelf();
									return false;
								}
							}
						});

						// run
						resId = Utils.getResourceId(getApplicationContext(), "id", "nm_push_run");
						b = (Button) pushLayout.findViewById(resId);
						b.setOnTouchListener(new View.OnTouchListener() {

							@Override
							public boolean onTouch(View view, MotionEvent event) {
								// On finger-up it removes the overlay and opens the app or url
								// through startActivity(0), so notification 0 is the one
								// cancelled.
								if (MotionEvent.ACTION_UP == event.getAction()) {
									removePushLayout();
									stopSelf();
									startActivity(0);
									return true;
								} else {
									stopSelf();
									return false;
								}
							}
						});

						resId = Utils.getResourceId(getApplicationContext(), "id", "nm_push_title");
						tv = (TextView) pushLayout.findViewById(resId);
						if (TextUtils.isEmpty(title)) {
							tv.setVisibility(View.GONE);
						} else {
							tv.setText(Html.fromHtml(title));
						}

						resId = Utils.getResourceId(getApplicationContext(), "id", "nm_push_message");
						final TextView mv = (TextView) pushLayout.findViewById(resId);
						if (TextUtils.isEmpty(message)) {
							mv.setVisibility(View.GONE);
						} else {
							mv.setText(Html.fromHtml(message));
						}

						resId = Utils.getResourceId(getApplicationContext(), "id", "nm_push_image");
						imageView = (ImageView) pushLayout.findViewById(resId);
						if (TextUtils.isEmpty(imageUrl)) {
							imageView.setVisibility(View.GONE);
						} else {
							// With an image, both text views are hidden. The bitmap arrives later
							// through the listener.
							tv.setVisibility(View.GONE);
							mv.setVisibility(View.GONE);
							PushNetwork.getBitmap(getApplicationContext(), imageUrl, new PushNetwork.GetBitmapListener() {
								@Override
								public void onGet(int status, Bitmap bitmap) {
									// status 0: bitmap loaded
									if (0 == status) {
										imageView.setImageBitmap(bitmap);
									} else {
										imageView.setVisibility(View.GONE);
									}
								}
							});
						}

						setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

						// create layoutParam for view
						WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
						// TYPE_PHONE draws above other apps, which is why this branch needs the
						// overlay permission. FLAG_NOT_FOCUSABLE leaves key input to the window
						// underneath.
						WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
						wm.addView(pushLayout, params);
					}
				}
			}
		}

		// The overlay stays attached after this call; only the button handlers remove it.
		stopSelf();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * When res/xml/nmconfiguration exists, logs the execution with its gameCode plus pushId and
	 * the segment ids. It then opens the launch activity (empty url) or an ACTION_VIEW for url and
	 * cancels notification notificationID.
	 */
	private void startActivity(final int notificationID)
	{
		Log.v(TAG, "startActivity : " + notificationID);

		int configurationId = getResources().getIdentifier("nmconfiguration", "xml", getPackageName());
		if (configurationId == 0) {
			Log.w(TAG, "nmconfiguration.xml file is not found.");
		} else {
			XmlPullParser xpp = getResources().getXml(configurationId);
			String gameCode = loadGameCode(xpp);

			ZalvovanLog.receivedPushExecute(this, gameCode, pushId,
					csId, hId, sId);
		}

		Intent intent = null;
		if(TextUtils.isEmpty(url))
		{
			final String pkgString = getPackageName();
			intent = getPackageManager().getLaunchIntentForPackage(pkgString);
			// NEW_TASK is required when starting an activity from a service context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		else
		{
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		startActivity(intent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationID);

		stopSelf();
	}
	
	/**
	 * Does nothing until an overlay has been inflated.
	 */
	private void removePushLayout() {
		if(null == pushLayout) {
			return;
		} else {
			windowManager.removeView(pushLayout);
		}
	}
}
