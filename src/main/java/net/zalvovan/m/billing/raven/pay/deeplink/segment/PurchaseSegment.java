/*
 * Runs a purchase started from a deep link. convertQueryToObject turns the query map into a
 * TransactionData. execute then drives a PayTransaction through a first remain flow, the pay flow,
 * and on a verify error a second remain flow, reporting one result to the segment callback. A
 * static flag and a non-cancelable progress dialog allow only one such purchase at a time across
 * all instances.
 */
package net.zalvovan.m.billing.raven.pay.deeplink.segment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.pay.PayTransaction;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.BaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.TransactionData;

public class PurchaseSegment extends BaseSegment implements ISegment {
	
	/**
	 * Shared by all instances: showProgress sets inProgress and hideProgress clears it, so
	 * together they act as a process-wide lock around one purchase.
	 */
	private static ProgressDialog progressDialog;
	private static boolean inProgress = false;
	
	/**
	 * Returns false while another purchase holds the flag. The flag is set before the dialog is
	 * built, so even when building it throws, the method returns true and the purchase goes ahead
	 * with the flag held until hideProgress.
	 */
	private static synchronized boolean showProgress(Activity activity) {
		if (inProgress) {
			return false;
		}

		inProgress = true;
		try {
			int activityBackgroundColor = Color.LTGRAY;
			Utility.setActivityBackgroundColor(activity, activityBackgroundColor);
			
			progressDialog = new ProgressDialog(activity);
			
			String title = null;
			progressDialog.setTitle(title);
			
			String message = "Loading...";
			progressDialog.setMessage(message);
			
			boolean indeterminate = true;
			progressDialog.setIndeterminate(indeterminate);
			
			boolean cancelable = false;
			progressDialog.setCancelable(cancelable);
			
			progressDialog.show();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	private static synchronized void hideProgress() {
		inProgress = false;
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	public Map<String, String> getQueryParameters(Uri uri) {
		return super.getQueryParameters(uri);
	}
	
	@Override
	public Object convertQueryToObject(Map<String, String> queryData) {
		
		TransactionData transactionData = null;
		// Removes known keys from a copy so the caller's map stays intact; whatever is left is
		// passed on as extras.
		Map<String, String> copyQueryData = new HashMap<String, String>(queryData);
		
		if (copyQueryData.containsKey("storeType") && copyQueryData.containsKey("gameCode")
		&& copyQueryData.containsKey("productCode") && copyQueryData.containsKey("playerId")
		&& copyQueryData.containsKey("callbackUri")) {
			
			String storeType, gameCode, productCode, playerId, callbackUri, worldId;

			storeType = copyQueryData.remove("storeType");
			gameCode = copyQueryData.remove("gameCode");
			productCode = copyQueryData.remove("productCode");
			playerId = copyQueryData.remove("playerId");
			callbackUri = copyQueryData.remove("callbackUri");
			worldId = copyQueryData.remove("worldId");
			
			// All five keys must be present and non-empty, otherwise null is returned. Only
			// storeType, productCode and the optional worldId go into the TransactionData;
			// gameCode, playerId and callbackUri are only checked.
			if (!TextUtils.isEmpty(storeType) && !TextUtils.isEmpty(gameCode) && !TextUtils.isEmpty(productCode)
			&& !TextUtils.isEmpty(playerId) && !TextUtils.isEmpty(callbackUri)) {
				transactionData = new TransactionData(storeType);
				transactionData.setItemId(productCode);
				transactionData.setModeFlag("DL");
				if (!TextUtils.isEmpty(worldId)) {
					transactionData.setWorldId(worldId);
				}
				// Leftover keys go through Utility.mapToJsonString and are added under the
				// reserved parameter.
				if (copyQueryData.size() > 0) {
					String reserved = Utility.mapToJsonString(copyQueryData);
					transactionData.addParam("reserved", reserved);
				}
			}
		}
		
		return transactionData;
	}
	
	public PayEnvironment getEnvironmentConfig(Context context) {
		
		PayEnvironment.Builder config = new PayEnvironment.Builder();
		PayEnvironment payEnvironment = config.build(context);
		
		return payEnvironment;
	}
	
	@Override
	public void execute(final Object target, final Object objectData, Map<String, String> queryData, final OnSegmentCallback callback) {
		
		// A null or wrong-typed objectData is reported as INITIALIZE_FAIL before any progress
		// state is touched.
		if (objectData == null || !(objectData instanceof TransactionData)) {
			if (callback != null) {
				callback.onSegment(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "unknown objectData, need TransactionData object."), null);
			}
			return;
		}
		
		final Activity activity = (Activity) target;
		// A second purchase that arrives while one is running is refused with INITIALIZE_FAIL, not
		// queued.
		boolean shouldOpenProgress = showProgress(activity);
		if (!shouldOpenProgress) {
			Log.d("PurchaseSegment", "still in progress some purchase request.");
			if (callback != null) {
				callback.onSegment(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "still in progress some purchase request."), null);
			}
			return;
		}
		
		final TransactionData transactionData = (TransactionData) objectData;
		final PayEnvironment payEnvironment = getEnvironmentConfig(activity);
		
		final PayTransaction payTransaction = PayTransaction.newInstance(payEnvironment);
		
		try {
			payTransaction.startRemainFlow(activity, transactionData, '6', true, new OnPayCallback() {
				@Override
				public void onPay(final IAPResult payResult, int id, String message) {
					
					// The first remain flow's outcome is only logged; the pay flow starts whatever
					// it returned.
					Log.d("PurchaseSegment", "previous remain : " + payResult.getResponse() + ", " + payResult.getMessage());
					payTransaction.startPayFlow(activity, transactionData, new OnPayCallback() {
						@Override
						public void onPay(final IAPResult payResult, int id, String message) {
							
							// On a verify error a second remain flow decides what to report; every
							// other pay outcome is reported as it is.
							if (id == IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse()) {
								
								payTransaction.startRemainFlow(activity, transactionData, '6', true, new OnPayCallback() {
									@Override
									public void onPay(IAPResult remainResult, int id, String remainAmount) {
										
										// Runs before either report in this branch, so the lock is
										// released even if the amount check throws.
										hideProgress();
										try {
											// The remain result replaces the pay result only when
											// it succeeded and its amount parses to a positive
											// number, such as "2". "0", an empty string or
											// unparseable text falls back to the verify-error pay
											// result.
											if (remainResult.isSuccess() && !TextUtils.isEmpty(remainAmount) && Integer.parseInt(remainAmount) > 0) {
												if (callback != null) {
													callback.onSegment(remainResult, null);
												}
												return;
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
										
										if (callback != null) {
											callback.onSegment(payResult, null);
										}
									}
								});
								
							} else {
								hideProgress();
								if (callback != null) {
									callback.onSegment(payResult, null);
								}
							}
						}
					});
				}
			});
		} catch (Exception e) {
			// When starting the flow throws, the lock is released and EXCEPTION_OCCURE is
			// reported, so a failed start does not leave later purchases refused.
			e.printStackTrace();
			hideProgress();
			if (callback != null) {
				callback.onSegment(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), null);
			}
		}
	}
}
