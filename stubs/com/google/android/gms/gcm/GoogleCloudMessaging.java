// Stand-in for GCM's client and Google's push server: a token is the sender id and a random id
// kept per install.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private final SharedPreferences prefs;

	private GoogleCloudMessaging(Context context) {
		prefs = context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		String senderId = String.join(",", senderIds);
		if (senderId.isEmpty()) {
			throw new IOException("no sender id");
		}
		String installId = prefs.getString("installId", null);
		if (installId == null) {
			installId = UUID.randomUUID().toString();
			prefs.edit().putString("installId", installId).commit();
		}
		// Makes the token locally, while the real client gets it from Google's servers.
		return senderId + ":" + installId;
	}
}
