/*
 * Holds the payment endpoints and a closable flag, and derives the proxy's register and verify
 * URLs. Each URL is formed as the proxy domain, then "/v" plus the version, then a fixed path.
 * Builder fills in defaults. When no domain was set, build looks one up from app metadata and
 * falls back to a dev or release constant.
 */
package net.zalvovan.m.billing.raven.pay;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;

import net.zalvovan.m.billing.raven.helper.Utility;

public class PayEnvironment implements Serializable {

	private String frontUrl;
	private String proxyDomain;
	private int proxyVersion;
	private boolean closable;

	public PayEnvironment(String proxyDomain, int proxyVersion, String frontUrl, boolean closable) {
		this.proxyDomain = proxyDomain;
		this.frontUrl = frontUrl;
		this.proxyVersion = proxyVersion;
		this.closable = closable;
	}

	public String getFrontUrl() {
		return frontUrl;
	}

	public String getProxyDomain() {
		return proxyDomain;
	}

	public String getProxyRegistUrl() {
		return proxyDomain + "/v" + proxyVersion + "/" + PayConstants.PROXY_URL__REGIST;
	}

	public String getProxyVerifyUrl() {
		return proxyDomain + "/v" + proxyVersion + "/" + PayConstants.PROXY_URL__VERIFY;
	}

	public boolean isClosable() {
		return closable;
	}

	/**
	 * Defaults: empty domain (resolved in build), version 1, null front URL, not closable.
	 */
	public static class Builder {
		private String proxyDomain = "";
		private String frontUrl = null;
		private int proxyVersion = 1;
		private boolean closable = false;

		public Builder() {
		}

		public PayEnvironment build(Context context) {
			// Both null and "" count as unset, so setProxyDomain("") still triggers the lookup.
			if (TextUtils.isEmpty(this.proxyDomain)) {
				String domain = Utility.getMetaData(context, PayConstants.PROXY_HOST__META_KEY);
				if (TextUtils.isEmpty(domain)) {
					if (Utility.isDevZone()) {
						domain = PayConstants.PROXY_HOST__DEV;
					} else {
						domain = PayConstants.PROXY_HOST__REL;
					}
				}
				// The resolved domain is stored back in the builder, so later builds from this
				// builder skip the lookup.
				this.proxyDomain = domain;
			}
			return new PayEnvironment(proxyDomain, proxyVersion, frontUrl, closable);
		}
		
		public Builder setFrontUrl(String frontUrl) {
			this.frontUrl = frontUrl;
			return this;
		}

		public Builder setProxyDomain(String proxyDomain) {
			this.proxyDomain = proxyDomain;
			return this;
		}

		public Builder setProxyVersion(int proxyVersion) {
			this.proxyVersion = proxyVersion;
			return this;
		}

		/**
		 * Sets the same field as setProxyVersion.
		 */
		public Builder setVersion(int version) {
			this.proxyVersion = version;
			return this;
		}

		public Builder setClosable(boolean closable) {
			this.closable = closable;
			return this;
		}
	}

}
