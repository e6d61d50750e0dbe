/*
 * Reads the device's advertising identifier (OAID) and its limit-ad-tracking flag, waiting at most
 * a set time. fetch picks the source. Devices that report as Huawei, by brand or by an EMUI SDK
 * level above zero, ask the Huawei AdvertisingIdClient on a new thread. Otherwise, if the MSA SDK
 * classes are present, it initialises that SDK, registers the certificate from assets until that
 * succeeds once, and waits for the SDK callback. Both paths turn errors and timeouts into null,
 * and the certificate flag is static, so all instances share it.
 */
package com.zalvovan.util;

import android.content.Context;
import android.os.Build;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.zalvovan.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class OaidHelper {

	private static final String TAG = OaidHelper.class.getName();
	private static final String MAS_NATIVE_LIB = "msaoaidsec";
	private static final String CER_PATTERN = "%s.cert.pem";
	/**
	 * Becomes true only after a successful InitCert, so a failed attempt is retried on the next
	 * fetchMsa call.
	 */
	private static boolean isCertInit = false;

	private final Context context;
	private final long timeout;
	private final TimeUnit unit;

	public static class Info {
		private final String id;
		private final Boolean lat;

		public Info(String id, Boolean lat) {
			this.id = id;
			this.lat = lat;
		}

		public String getId() {
			return id;
		}

		public Boolean getLat() {
			return lat;
		}
	}

	public OaidHelper(Context context) {
		// The default wait is one second per fetch.
		this(context, 1, TimeUnit.SECONDS);
	}

	public OaidHelper(Context context, long timeout, TimeUnit unit) {
		this.context = context;
		this.timeout = timeout;
		this.unit = unit;
	}

	/**
	 * get(timeout, unit) throws TimeoutException when the lookup is slow. The catch turns that, or
	 * any native-library or SDK error, into null, while the worker thread keeps running.
	 */
	private Info fetchHuawei() {

		try {
			if (isMsaAvailableAtRuntime()) {
				loadNativeLibrary();
			}

			FutureTask<OaidHelper.Info> futureTask = new FutureTask<>(new Callable<OaidHelper.Info>() {
				@Override
				public OaidHelper.Info call() {
					AdvertisingIdClient.Info hwAdvertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
					if (hwAdvertisingIdInfo == null) {
						return null;
					}
					return new OaidHelper.Info(hwAdvertisingIdInfo.getId(), hwAdvertisingIdInfo.isLimitAdTrackingEnabled());
				}
			});
			new Thread(futureTask).start();

			return futureTask.get(timeout, unit);
		} catch (Throwable th) {
			Log.i(TAG, th.getMessage());
			return null;
		}
	}

	private Info fetchMsa(final Context context, long timeout, TimeUnit unit) {
		try {
			loadNativeLibrary();

			// The certificate asset is named "<package>.cert.pem", for example
			// com.example.game.cert.pem.
			if (!isCertInit) {
				try {
					isCertInit = MdidSdkHelper.InitCert(context, loadPemFromAssetFile(context, String.format(CER_PATTERN, context.getPackageName())));
				}catch (Throwable e){
					e.printStackTrace();
				}

				if (!isCertInit) {
					Log.w(TAG, "getDeviceIds: cert init failed");
				}
			}

			// The listener may run on another thread, and this queue hands its result over. poll
			// below returns null if nothing arrives in time or if idSupplier was null.
			final BlockingQueue<Info> oaidHolder = new LinkedBlockingQueue<>();

			int manufacturerErrorCode = MdidSdkHelper.InitSdk(context, true, new IIdentifierListener() {
				@Override
				public void onSupport(IdSupplier idSupplier) {
					try {
						if (null == idSupplier) {
							return;
						}
						Info info = new Info(idSupplier.getOAID(), idSupplier.isLimited());
						oaidHolder.offer(info);
					} catch (Throwable th){
						Log.i(TAG, th.getMessage());
					}
				}
			});

			// Non-zero codes are only logged, with a readable meaning where one is mapped. The
			// wait below still happens, so a result can still arrive after a warning code.
			if(manufacturerErrorCode != 0){
				String err;
				switch (manufacturerErrorCode) {
					case 1008611:
						err = "Unsupported manufacturer";
						break;

					case 1008612:
						err = "Unsupported device";
						break;

					case 1008613:
						err = "Error loading configuration file";
						break;

					case 1008614:
						err = "Callback will be executed in a different thread";
						break;

					case 1008615:
						err = "Reflection call error";
						break;

					case 1008616:
						err = "cert not init or check not pass";
						break;

					case 1008610:
						err = "result ok (sync)";
						break;

					default:
						err = String.valueOf(manufacturerErrorCode);
						break;
				}
				Log.w(TAG, err);
			}

			return oaidHolder.poll(timeout, unit);
		} catch (Throwable th) {
			Log.i(TAG, th.getMessage());
			th.printStackTrace();
			return null;
		}

	}

	/**
	 * The brand check ignores case; getEmui returns -1 when the EMUI build class or its field is
	 * absent.
	 */
	private boolean isHuawei() {
		return 	(Build.BRAND.equalsIgnoreCase("huawei") || 0 < getEmui());
	}

	/**
	 * Reads the static field by reflection. Failures not caught here, such as the value not being
	 * an Integer, propagate to fetch's catch.
	 */
	private int getEmui() {
		try {
			Class<?> clz = Class.forName("com.huawei.android.os.BuildEx$VERSION");
			Field field = clz.getDeclaredField("EMUI_SDK_INT");
			return (int) field.get(null);
		} catch (ClassNotFoundException e) {
			return -1;
		} catch (NoSuchFieldException e) {
			return -1;
		} catch (IllegalAccessException e) {
			return -1;
		}
	}

	private boolean isMsaAvailableAtRuntime() {
		try {
			// resolving the class fails when the MSA SDK is not bundled
			Class<IIdentifierListener> ignored = IIdentifierListener.class;
			return true;
		} catch (NoClassDefFoundError e) {
			return false;
		}
	}

	/**
	 * Each line is followed by '\n', so a non-empty result always ends in a newline. A missing
	 * asset yields "", which InitCert then receives.
	 */
	private String loadPemFromAssetFile(Context context, String f) {
		try {
			InputStream is = context.getAssets().open(f);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));

			StringBuilder builder = new StringBuilder();
			String line;

			while ((line = br.readLine()) != null) {
				builder.append(line);
				builder.append('\n');
			}
			return builder.toString();
		} catch (IOException e) {
			Log.w(TAG,"loadPemFromAssetFile failed");
			return "";
		}
	}

	/**
	 * With neither source available the result is null; the elapsed time is logged in every case
	 * that does not throw.
	 */
	public Info fetch() {
		try {
			long start = System.currentTimeMillis();
			Info info = null;
			if (isHuawei()) {
				info = fetchHuawei();
			} else if (isMsaAvailableAtRuntime()) {
				info = fetchMsa(context, timeout, unit);
			}

			long delta = System.currentTimeMillis() - start;
			Log.i(TAG, "Fetch " + delta + " ms");
			return info;
		} catch (Throwable th) {
			Log.i(TAG, th.getMessage());
			return null;
		}
	}

	/**
	 * Protected so a subclass can replace the load; an UnsatisfiedLinkError here is caught by the
	 * calling fetch method.
	 */
	protected void loadNativeLibrary() {
		System.loadLibrary(MAS_NATIVE_LIB);
	}

	public interface OaidCallback {
		void onReceived(String oaid);
	}
}
