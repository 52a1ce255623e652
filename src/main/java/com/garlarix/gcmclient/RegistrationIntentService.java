/*
 * Runs on IntentService's background thread, one intent at a time, so the blocking register call
 * stays off the main thread. Unity hears success and failure as two different GCMBridge methods,
 * taking either the token or the exception message.
 */
package com.garlarix.gcmclient;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

/**
 * Gets the GCM token for the sender id that GCMManager.process hands on, sends exactly one
 * message to GCMBridge, then broadcasts registrationComplete.
 */
public class RegistrationIntentService extends IntentService {

	private static final String TAG = "RegIntentService";

	public RegistrationIntentService() {
		// The name given to the superclass also names the worker thread.
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String senderId = intent.getStringExtra("EXTRA_SENDER_ID");
		try {
			String token = GoogleCloudMessaging.getInstance(this).register(senderId);
			Log.i(TAG, "GCM registration token: " + token);
			UnityPlayer.UnitySendMessage("GCMBridge", "RegisterToken", token);
		} catch (IOException e) {
			Log.i(TAG, "GCM registration failed: " + e.getMessage());
			UnityPlayer.UnitySendMessage("GCMBridge", "TokenFailed", e.getMessage());
		}
		// Sent after a token or an IOException alike, so listeners learn that the attempt ended;
		// any other exception skips it.
		sendBroadcast(new Intent("registrationComplete"));
	}
}
