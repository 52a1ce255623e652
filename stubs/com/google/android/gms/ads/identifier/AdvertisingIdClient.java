// Stand-in for Google Play services' advertising id: a random UUID, kept once made.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
	private static Info info;

	/**
	 * Ignores the context and never throws, unlike Play services' checked exceptions.
	 */
	public static Info getAdvertisingIdInfo(Context context) {
		if (info == null) {
			info = new Info(UUID.randomUUID().toString());
		}
		return info;
	}

	public static class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
