/*
 * Posts one body string to a given URL through a thread pool and logs whether it went through.
 * setParameters is expected to run before send, because send hands over the parameters field and
 * the callback prints it.
 */
package net.zalvovan.m.billing.raven.network.request;

import com.zalvovan.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.zalvovan.m.billing.raven.network.NetworkCallback;
import net.zalvovan.m.billing.raven.network.NetworkEnvironment;
import net.zalvovan.m.billing.raven.network.NetworkThread;

public class NmsLogRequest {
	private String url = null;
	private Map<String,String> parameters = null;

	public NmsLogRequest(String url) {
		this.url = url;
	}

	public boolean send(ThreadPoolExecutor threadPoolExecutor) {
		
		NetworkCallback networkCallback = new NetworkCallback() {			
			@Override
			public void onReceive(int responseCode, String result) {
				// A response code of 0 with a non-null body counts as success and anything else is
				// only logged. send returns true either way, because the outcome arrives later.
				if(responseCode == 0 && result != null) {
					Log.d("NMSLOG", "nmslog send success : " + parameters.toString());
				} else {
					Log.d("NMSLOG", "nmslog send fail : " + parameters.toString());
				}
			}
		};
		
		NetworkEnvironment networkEnvironment = new NetworkEnvironment(url, "POST");				
		NetworkThread networkThread = new NetworkThread(networkEnvironment, threadPoolExecutor, networkCallback);
		networkThread.start(parameters);
		
		return true;
	}

	public void setParameters(String body) {

		this.parameters = new HashMap<String, String>();
		this.parameters.put("body", body);
	}
}
