/*
 * Shows in-app confirm dialogs and sends the user either into an installed game or to a store page
 * to install it. The public entry points check and set the shared static flag isShowPopup so that
 * only one flow runs at a time, and each exit path they take clears it again: a button press,
 * backing out, an error toast or a store launch. showRunorInstallGame first fetches game info over
 * HTTP and picks the package and store URL from the JSON. It then calls showStartGameDialog, which
 * loads its strings from resources and hands them to showAskDialog on the UI thread. isPositive
 * carries the pressed button from the click handler to the dismiss handler.
 */
package com.zalvovan.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.analytics.ReferralReceiver;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class DialogUtility {
	private static final String GOOGLE_MARKET_BASE_URL = "market://details?id=";
	private static final String TAG = DialogUtility.class.getName();
	/**
	 * Set by a button's click handler just before cancel(), then read and reset to false by the
	 * dismiss handler. Any other way of closing the dialog, such as the back key, leaves it false
	 * and so runs the negative listener.
	 */
	public static volatile boolean isPositive = false;
	/**
	 * Re-entry guard shared by the public entry points; while it is true, showAlertDialog and both
	 * run-or-install methods only log and return.
	 */
	public static volatile boolean isShowPopup = false;

	/**
	 * Fires an asynchronous GET to <zalvovanHttpsUrl>/extend?gameCode=<gameCode> with an empty
	 * parameter map; the result arrives in httpResponse.onReceive, not as a return value.
	 */
	private static void requestGameInfo(String zalvovanHttpsUrl, String gameCode, HttpAsyncTask.HttpAsyncTaskListener httpResponse) {
		StringBuffer url = new StringBuffer(zalvovanHttpsUrl);
		url.append("/extend").append("?gameCode=").append(gameCode);

		HashMap<String, String> param = new HashMap<String, String>();
		HttpAsyncTask task = new HttpAsyncTask(url.toString(), "GET");
		Log.d(TAG, "requestGameInfo");
		task.execute(param, httpResponse);
	}

	/**
	 * Confirm launches the app through its launch intent and does nothing if the package manager
	 * has none; cancel runs errorAction when one is given. Both clear isShowPopup.
	 */
	private static void showStartGameDialog(final Activity activity, final String packageName, final Runnable errorAction) {
		final DialogInterface.OnClickListener positiveListener =  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = activity.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
				if (intent != null) {
					activity.startActivity(intent);
				}
				isShowPopup = false;
			}
		};

		final DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (errorAction != null) {
					errorAction.run();
				}
				isShowPopup = false;
			}
		};
		
		// Resource lookup and dialog creation are posted to the UI thread because callers may be
		// on a network callback thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int resIdStartGameDesc = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_uiview_start_game_desc");
				String startGameDesc = activity.getApplicationContext().getResources().getString(resIdStartGameDesc);

				int resIdStartGameConfirm = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_uiview_start_game_confirm");
				String startGameConfirm = activity.getApplicationContext().getResources().getString(resIdStartGameConfirm);

				int resIdStartGameCancle = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_uiview_start_game_cancle");
				String startGameCancle = activity.getApplicationContext().getResources().getString(resIdStartGameCancle);

				showAskDialog(activity, startGameDesc, startGameConfirm, startGameCancle, positiveListener, negativeListener);
				isShowPopup = true;
			}
		});
	}

	/**
	 * The right button counts as positive and the left as negative. Both listeners must be
	 * non-null, because the dismiss handler always calls one of them.
	 */
	public static void showAlertDialog(Activity activity, String dialogMsg, String rightMsg, String leftMsg, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
		if(isShowPopup) {
			Log.d(TAG, "Already popup is showing");
		}
		else {
			// Claimed before the dialog is built, so a second call during construction is turned
			// away.
			isShowPopup = true;
			final Dialog dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 다이얼로그 타이틀바 삭제
			dialog.setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_confirm_dialog_no_titlebar")); // 다이얼로그 레이아웃 선택
			dialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(0x0000FF00)); // 백그라운드를 투명으로 변경

			TextView message = (TextView) dialog.findViewById(Utils.getViewId(activity, "dialog_message_text"));
			message.setText(dialogMsg);

			Button cancelBtn = (Button) dialog.findViewById(Utils.getViewId(activity, "dialog_right_button"));
			cancelBtn.setText(rightMsg);
			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					isPositive = true;
					// cancel() goes on to dismiss the dialog, and the listener runs there; this
					// handler only records the choice.
					dialog.cancel();
				}
			});

			Button okBtn = (Button) dialog.findViewById(Utils.getViewId(activity, "dialog_left_button"));
			okBtn.setText(leftMsg);
			okBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					isPositive = false;
					dialog.cancel();
				}
			});		

			// The flags are reset only after the listener returns, so a listener that calls
			// showAlertDialog again still finds isShowPopup true and is only logged.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {			
				@Override
				public void onDismiss(DialogInterface dialog) {	
					if(isPositive) {
						positiveListener.onClick(dialog, 0);					
					}
					else {
						negativeListener.onClick(dialog, 0);
					}
					isPositive = false;
					isShowPopup = false;
				}
			});

			dialog.show();
		}
	}

	/**
	 * Builds the same dialog as showAlertDialog but skips the isShowPopup check, since its caller
	 * has already claimed the flag.
	 */
	private static void showAskDialog(Activity activity, String dialogMsg, String rightMsg, String leftMsg, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
		final Dialog dialog = new Dialog(activity);  
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 다이얼로그 타이틀바 삭제  
		dialog.setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_confirm_dialog_no_titlebar")); // 다이얼로그 레이아웃 선택  
		dialog.getWindow().setBackgroundDrawable(  
				new ColorDrawable(0x0000FF00)); // 백그라운드를 투명으로 변경  

		TextView message = (TextView) dialog.findViewById(Utils.getViewId(activity, "dialog_message_text"));
		message.setText(dialogMsg);

		Button cancelBtn = (Button) dialog.findViewById(Utils.getViewId(activity, "dialog_right_button"));
		cancelBtn.setText(rightMsg);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isPositive = true;
				dialog.cancel();
			}
		});

		Button okBtn = (Button) dialog.findViewById(Utils.getViewId(activity, "dialog_left_button"));
		okBtn.setText(leftMsg);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isPositive = false;
				dialog.cancel();
			}
		});		

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {	
				if(isPositive) {
					positiveListener.onClick(dialog, 0);					
				}
				else {
					negativeListener.onClick(dialog, 0);
				}
				isPositive = false;
				isShowPopup = false;
			}
		});

		dialog.show();
	}

	/**
	 * Posts to the UI thread, so it can be called from the HTTP callback.
	 */
	private static void showErrorToast(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int resIdNetworkError = Utils.getResourceId(activity.getApplicationContext(), "string", "nm_uiview_network_error");
				String networkError = activity.getApplicationContext().getResources().getString(resIdNetworkError);
				Toast.makeText(activity, networkError, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Deprecated
	public static void showRunOrInstallGame(final Activity activity, String packageName, int adKey) {
		if(isShowPopup) {
			Log.d(TAG, "Already popup is showing");
		}
		else {
			isShowPopup = true;
			// When the package is installed, the dialog's handlers clear isShowPopup later, so the
			// flag stays set here.
			if (Utils.isInstalledPackage(activity.getApplicationContext(), packageName)) {
				showStartGameDialog(activity, packageName, null);
			} else {
				try {
					String url = ReferralReceiver.makeReferralUrl(GOOGLE_MARKET_BASE_URL + packageName, adKey);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					activity.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				isShowPopup = false;
			}			
		}
	}

	/**
	 * packageName is sent as the gameCode query value; the package that is actually launched or
	 * installed comes from the response.
	 */
	public static void showRunorInstallGame(final Activity activity, String zalvovanHttpsUrl, String packageName, final int adKey, final Runnable errorAction) {
		if(isShowPopup) {
			Log.d(TAG, "Already popup is showing");
		}
		else {
			isShowPopup = true;
			requestGameInfo(zalvovanHttpsUrl, packageName, new HttpAsyncTask.HttpAsyncTaskListener() {
				@Override
				public void onReceive(Result rc, String response) {
					// On HTTP failure only a toast appears; errorAction is not run.
					if (!rc.isSuccess()) {
						showErrorToast(activity);
						isShowPopup = false;
						return;
					}

					try {
						JSONObject root = new JSONObject(response);
						JSONArray gamesArray = root.getJSONArray("games");
						JSONObject gameobj = gamesArray.getJSONObject(0);
						JSONObject packages = gameobj.getJSONObject("packageName");
						// Example: a market of "tStore" reads packages["tStorePackage"]. If that
						// key is absent or empty, "googlePackage" is read, and if that key is
						// missing too, getString throws into the JSONException branch.
						String marketType = Configuration.getMarket();
						String marketPackage = marketType + "Package";
						String gamePackageName = null;
						if(packages.has(marketPackage)) {
							gamePackageName = packages.getString(marketPackage);	
						}
						if(TextUtils.isEmpty(gamePackageName)) {
							gamePackageName = packages.getString("googlePackage");
						}
						boolean isInstalledPackage = Utils.isInstalledPackage(activity.getApplicationContext(), gamePackageName);

						JSONArray appStoreArray = gameobj.getJSONArray("appStores");
						String appStoreUrl = null;

						// Normalised only after the package-key lookup above, because store types
						// are matched against lower-case "tstore" while the package key keeps
						// "tStore".
						if(!TextUtils.isEmpty(marketType) && true == marketType.equals("tStore")) {
							marketType = "tstore";
						}

						for(int i = 0; i < appStoreArray.length(); i++) {
							JSONObject storeobj = appStoreArray.getJSONObject(i);
							String storeType = storeobj.getString("appStoreType");
							String storeUrl = storeobj.getString("appStoreUrl");
							if(storeType.contains(marketType) && storeType.contains("Mobile")) {
								appStoreUrl = storeUrl;
								break;
							}
						}

						if(TextUtils.isEmpty(gamePackageName)) {
							showErrorToast(activity);
						}
						else {
							if (isInstalledPackage) {
								// the start-game dialog resets isShowPopup when it closes
								showStartGameDialog(activity, gamePackageName, errorAction);
								return;
							} 
							else {
								if(TextUtils.isEmpty(appStoreUrl)) {
									appStoreUrl = GOOGLE_MARKET_BASE_URL + gamePackageName;
								}
								try {
									String url = ReferralReceiver.makeReferralUrl(appStoreUrl, adKey);
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									activity.startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}					
						}	
						// Reached by the toast path and the store path; the installed path has
						// already returned.
						isShowPopup = false;
					} catch (JSONException e) {
						e.printStackTrace();
						showErrorToast(activity);
						isShowPopup = false;
						return;
					}			
				}
			});			
		}
	}
}
