/*
 * Bridges the game to an in-app billing library: onCallPlatformFunc turns named requests into
 * billing calls, and each billing callback reports back through callGameFunction under names such
 * as SuccessOnPurchase, ConsumeItemsResult and ReturnSkuList. Purchases and restored transactions
 * go to the game one purchase per call, and the game answers with Consume requests. Consumption
 * runs in one of two modes chosen by UseNewConsume: a queue consumed one item per callback, or a
 * list consumed in order once it holds remainTransactionCount entries. The isPurchase flag is set
 * by a purchase, cleared by a restore and passed with every consume request.
 */
package com.zalvovan.sknightsmmo.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.epicgames.ue4.GameActivity;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.SkuData;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZalvovanIAP
{
	private static final String TAG = ZalvovanIAP.class.getName();
	
	private static final int MAX_TRANSACTION_COUNT = 3;
	/**
	 * Number of Consume requests the old mode waits for before it starts consuming. It is set to 1
	 * after a purchase or a matched restored item, or to the size of the restored list.
	 */
	private int remainTransactionCount = 0;
	/**
	 * Index of the next consumeList entry. It advances on each consume call, so it equals
	 * remainTransactionCount once the last entry has been sent.
	 */
	private int currentIndex = 0;
	
	/**
	 * Selects the queued consume path instead of the counted list; only the UseNewConsume request
	 * sets it.
	 */
	private boolean useNewConsume = false;
	
	/**
	 * Old-mode consume payloads. The list stays null until a purchase or restore callback creates
	 * it, so a Consume request that arrives before then would throw.
	 */
	private ArrayList<String> consumeList = null;
	//consume process reserve
	ArrayList<String> consumeTaskReserve = new  ArrayList<String>();
	
	/**
	 * Queues a payload and starts a consume. A payload that is already waiting is ignored, so
	 * repeated Consume requests for one queued item do not consume it twice.
	 */
	private void consumeReserved(String data)
	{
		if (!consumeTaskReserve.contains(data))
		{
			consumeTaskReserve.add(data);		
			consumeItem();
		}
	}
	
	/**
	 * Consumes the next reserved item.
	 * @return true if no reserved item was left
	 */
	private boolean consumeReserved() {
		if (consumeTaskReserve.size() > 0) {
			String data = consumeTaskReserve.get(0);
			// Duplicates are never queued, so removing by value drops exactly the entry taken from
			// index 0.
			consumeTaskReserve.remove(data);
			consumeElement(data);
			return false;
		}
		return true;
	}
	
	/**
	 * Sent as the first argument of every ConsumeData. It becomes true after purchaseItem and
	 * false once a restore returns purchases.
	 */
	private boolean isPurchase = false;
	
	private boolean IsPurchase()
	{
		return this.isPurchase;
	}
	private void SetPurchase(boolean _isIsPurchase)
	{
		this.isPurchase = _isIsPurchase;
	}
		
	private void antiFraud()
	{
		// The listener only reports detected fraud, sending OnFraud to the game with an empty
		// argument; nothing is sent otherwise.
		IAP.antiFraud(new TransactionData("googleplay"), new OnFraudListener()
		{
			@Override
			public void onFraud(IAPResult iapResult)
			{
				ZalvovanS.getInstance().printLog("ZalvovanIAP.antiFraud(): onFraud()");
				ZalvovanS.getInstance().callGameFunction("OnFraud", "");
			}
		});
	}
	
	private void consumeElement(String Data)
	{
		ZalvovanS.getInstance().printLog("[IAP] consume request : "+Data);
		// The callback either continues the chain or reports ConsumeItemsResult, whose JSON holds
		// resultCode 0 on success and is an empty object on failure.
		IAP.consumeItems(new ConsumeData(IsPurchase(), Data), new OnConsumeItemsListener()
		{
			@Override
			public void onConsumeItems(IAPResult result) {
				JSONObject requestResult = new JSONObject();
				if (useNewConsume) {
					// In queued mode, a non-empty queue starts the next consume and suppresses the
					// report, so the game hears only the result of the call that empties the
					// queue.
					if (!consumeReserved())
						return;
					if(result.isSuccess()) {
						try {
							requestResult.put("resultCode", 0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					ZalvovanS.getInstance().callGameFunction("ConsumeItemsResult", requestResult.toString());
					return;
				}
								
				// Old mode with remainTransactionCount 2: index 0 is consumed and currentIndex
				// becomes 1. Its callback sees 1 != 2 and consumes index 1. That callback sees 2
				// == 2 and reports.
				if(currentIndex == remainTransactionCount) {
					if(result.isSuccess()) {
						try {
							requestResult.put("resultCode", 0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					ZalvovanS.getInstance().callGameFunction("ConsumeItemsResult", requestResult.toString());
				} else {
					consumeElement(consumeList.get(currentIndex++)); 
				}
			}
		});
	}
		
	private void consumeItem()
	{
		// Consumes are always started on the game activity's UI thread.
		GameActivity.Get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				if (ZalvovanIAP.this.useNewConsume) {
					//소모 처리
					consumeReserved();
				} else {
					// Old mode begins at index 0, because onCallPlatformFunc resets currentIndex
					// before calling here.
					consumeElement(consumeList.get(currentIndex++));
				}						
			}
		});
	}
	
	private void createIAP()
	{
		// Posting with zero delay on the main looper runs IAP.createIAP on the main thread; the
		// game then receives CreateIAPResult with a boolean result field.
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {                
				JSONObject jsonObject = new JSONObject();
				boolean bResult = IAP.createIAP("googleplay");
				try {
					jsonObject.put("result" , bResult);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ZalvovanS.getInstance().callGameFunction("CreateIAPResult", jsonObject.toString());
			}
		}, 0);
	}
	
	/**
	 * 아이템 구매함수 호출 후 결과 리턴.
	 */
	private void getRemainTransactionItem(final String jsonData)		
	{
		// Restores only the pending purchase whose product id matches productID in the argument
		// JSON. The first match is sent and ends the search.
		IAP.getRemainTransactions(new OnGetRemainTransactionsListener() {
			@Override
			public void onGetRemainTransactions(IAPResult iapResult, List<Purchase> purchases) {
				if (iapResult.isSuccess()) {
					ZalvovanS.getInstance().printLog("[IAP] onGetRemainTransactions() success. list size: " + (purchases != null ? purchases.size() : 0));
					try {
						
						JSONObject jData = new JSONObject(jsonData);
						String strRemainProductId = jData.optString("productID");
						boolean bMissingResult = false;
						
						// Old mode starts a fresh consume list; remainTransactionCount is set only
						// when a match is found.
						if(!useNewConsume) {
							consumeList = new ArrayList<String>();
						}	
						
						if (purchases != null && purchases.size() > 0) {
							SetPurchase(false);

							for (Purchase purchase : purchases) {
								if (purchase.getProductId().equals(strRemainProductId)) {
									bMissingResult = true;
									
									if(false == useNewConsume) {
										remainTransactionCount = 1; // ProductID에 해당하는 항목만 받도록 처리
									}
									
									purchaseResultToUE4(purchase);
									break;
								}			
							}
							if(bMissingResult)
								return;
						}

						// Reached when no pending purchase matches or none exist: the game gets
						// SuccessOnPurchase with an empty string. A failed query or an unparsable
						// argument sends nothing.
						ZalvovanS.getInstance().callGameFunction("SuccessOnPurchase", "");
					} catch (JSONException e) {
						e.printStackTrace();											
					}
				}
			}
			
		});
	}
	private void getRemainTransactions()
	{
		Log.i(TAG, "[IAP] call getRemainTransactions Start");
		// Each pending purchase goes to the game as its own SuccessOnPurchase call. In old mode,
		// one Consume is then expected per purchase before consuming starts.
		IAP.getRemainTransactions(new OnGetRemainTransactionsListener()
		{
			@Override
			public void onGetRemainTransactions(IAPResult iapResult, List<Purchase> purchases)
			{
				if (iapResult.isSuccess())
				{
					ZalvovanS.getInstance().printLog("[IAP] onGetRemainTransactions() success. list size: " + (purchases != null ? purchases.size() : 0));
					Log.i(TAG, "[IAP] onGetRemainTransactions() success. list size: " + (purchases != null ? purchases.size() : 0));
					if (purchases != null )
					{
						if(false == useNewConsume) {
							remainTransactionCount = purchases.size();
							consumeList = new ArrayList<String>();
						}	
						
						Log.i(TAG, "[IAP] onGetRemainTransactions send remaintransaction item Start.");
						// An empty list sends nothing to the game; only a null list falls through
						// to the empty SuccessOnPurchase below.
						if (purchases.size()>0) {
							SetPurchase(false);

							for (Purchase purchase : purchases) {
								purchaseResultToUE4(purchase);
							}
						}
						Log.i(TAG, "[IAP] onGetRemainTransactions send remaintransaction item End.");
						return ;
					}
					Log.i(TAG, "[IAP] onGetRemainTransactions list is null." );
					// With no pending purchases, old mode expects no Consume requests.
					if(false == useNewConsume) {
						remainTransactionCount = 0; 
					}	
					ZalvovanS.getInstance().callGameFunction("SuccessOnPurchase", "");
				}
				Log.i(TAG, "[IAP] onGetRemainTransactions result failed." );

			}
		});
		Log.i(TAG, "[IAP] call getRemainTransactions End");
	}
	
	private void purchaseItem(String values)
	{
		ZalvovanS.getInstance().printLog("[IAP] initializeResult: " + values);
		// Marks later consumes as purchase consumes until a restore returns purchases.
		SetPurchase(true);
		IAP.purchase(new PurchaseData(values), new OnPurchaseListener()
		{
			@Override
			public void onPurchase(IAPResult iapResult, Purchase purchase)
			{
				if (iapResult.isSuccess()) // Success
				{
					// A successful purchase resets old mode to expect exactly one Consume.
					if(false == useNewConsume) {
						consumeList = new ArrayList<String>();
						remainTransactionCount = 1;
					}		
					purchaseResultToUE4(purchase);
				}
				else // Fail or Cancel
				{
					try
					{
						JSONObject jsonObject = new JSONObject();
						// Response -1005 is reported as resultCode 0, and any other failure code
						// is passed through in FailOnPurchase. An exception while building the
						// JSON is dropped and nothing is sent.
						if(iapResult.getResponse() == -1005)
							jsonObject.put("resultCode", 0);
						else
							jsonObject.put("resultCode", iapResult.getResponse());
						ZalvovanS.getInstance().callGameFunction("FailOnPurchase", jsonObject.toString());
						ZalvovanS.getInstance().printLog("[IAP] purchaseItemFail" + jsonObject.toString());
					}
					catch (Exception e) {}
				}
			}
		});
	}
	/**
	 * Wraps the purchase's JSON in a one-element array and sends it as SuccessOnPurchase; a
	 * purchase whose JSON fails to parse is skipped without a report.
	 */
	private void purchaseResultToUE4(Purchase purchase)
	{
		try
		{
			JSONArray jsonArray = new JSONArray();
			jsonArray = jsonArray.put(new JSONObject(purchase.toJSONString()));
			if (jsonArray.length()>0) {
				ZalvovanS.getInstance().printLog("[IAP] purchaseResult" + jsonArray.toString());
				ZalvovanS.getInstance().callGameFunction("SuccessOnPurchase", jsonArray.toString());
			}
		}
		catch (Exception e)
		{
		}
	}
	/**
	 * Reports products as ReturnSkuList, holding a skuList array of itemId and dispAmount pairs. A
	 * failed result or a null list sends nothing.
	 */
	private OnSkuListener skuListener = new OnSkuListener()
	{
		@Override
		public void onSkuList(IAPResult iapResult, List<IAPSku> productsList)
		{
			ZalvovanS.getInstance().printLog("[IAP] onSkuList(): onSkuList: " + iapResult.getResponse() + "message: " + iapResult.getMessage());
			if (iapResult.isSuccess())
			{
				if (productsList != null)
				{
					try
					{
						JSONObject jsonObject = new JSONObject();
						JSONArray jsonArray = new JSONArray();

						for (int i = 0; i < productsList.size(); i++)
						{
							JSONObject jsonObjectSKU = new JSONObject();
							jsonObjectSKU.put("itemId", productsList.get(i).getItemId());
							jsonObjectSKU.put("dispAmount", productsList.get(i).getDispAmount());
							jsonArray.put(jsonObjectSKU);
						}
						jsonObject.put("skuList", jsonArray);
						ZalvovanS.getInstance().callGameFunction("ReturnSkuList", jsonObject.toString());
					}
					catch (Exception e)
					{
						ZalvovanS.getInstance().printLog("[IAP] onSkuList(): Exception " + e.getMessage());
					}
				}
			}
		}
	};
	
	private void requestSkuList()
	{
		IAP.skuList(new SkuData("googleplay"), skuListener);
	}

	/**
	 * Dispatches a named request from the game; returns false for an unknown method name and true
	 * for every handled one.
	 */
	public boolean onCallPlatformFunc(String method, final String Args, final String[] args)
	{
		switch (method)
		{
			case "SkuList":
				requestSkuList();
				break;
			case "Purchase":
				purchaseItem(Args);
				break;
			case "Consume":				
				if (useNewConsume) {
					consumeReserved(Args);
				} else {
					// Old mode collects payloads until their number equals remainTransactionCount,
					// then consumes them in order from index 0.
					consumeList.add(Args);
					if(consumeList.size() == remainTransactionCount){
						currentIndex = 0;
						consumeItem();	
					}
				}				
				break;
			case "GetRemainTransactions":
				// Restore queries are started on the UI thread.
				GameActivity.Get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getRemainTransactions();
					}
				});
				
				break;
			case "GetRemainTransactionElement":
				GameActivity.Get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getRemainTransactionItem(Args);
					}
				});				
				
				break;
			case "CreateIAP":
				createIAP();
				break;
			case "AntiFraud":
				antiFraud();
				break;
			case "UseNewConsume":
				// Any value other than true, ignoring case, turns queued mode off.
				useNewConsume = Boolean.parseBoolean(Args);
				break;
			default:
				return false;
		}

		return true;
	}

}
