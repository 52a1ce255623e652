/*
 * Bridges a Unity game to Google Play Services. It starts GCM token registration, reports a device
 * identifier back to Unity, and records whether the token reached the server. Every message to
 * Unity goes to the GCMBridge object, either as RegisterAdvertisingId with an id or as
 * AdvertisingIdFailed with a reason. The current Unity activity supplies the context for every
 * call, so these methods need a running Unity activity. onServerRegister writes the
 * sentTokenToServer preference, and the receiver built in process reads it.
 */
package com.garlarix.gcmclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.util.UUID;

public class GCMManager {

	private static final String TAG = "GCMManager";
	
	/**
	 * Created by process and then registered and unregistered for the registrationComplete action
	 * by onResume and onPause.
	 */
	private static BroadcastReceiver mRegistrationBroadcastReceiver;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	public static void process(String senderId) {
		Log.i("GCM", "Process GCM: " + senderId);

		// Only logs the stored flag and changes no state.
		mRegistrationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
				if (sentToken) {
					Log.i(TAG, "token sent to server");
				} else {
					Log.i(TAG, "token NOT sent to server");
				}
			}
		};

		// Passing true shows Google's fix-it dialog when the problem is resolvable, and
		// registration is skipped for this call in that case.
		if (checkPlayServices(true)) {
			Log.i("GCM", "Launch registration intent");
			Intent intent = new Intent(getActivity(), RegistrationIntentService.class);
			// The registration service reads the sender id from this extra.
			intent.putExtra("EXTRA_SENDER_ID", senderId);
			getActivity().startService(intent);
		}
	}

	/**
	 * Sends the Google advertising id to Unity, falling back to the Android id
	 * when Play Services are missing or the lookup fails.
	 */
	public static void retrieveAdvertisingId() {
		try {
			// No dialog here, since the Android id path can still produce an id.
			if (checkPlayServices(false)) {
				AdvertisingIdClient.Info info = AdvertisingIdClient
						.getAdvertisingIdInfo(getActivity());

				String adId = info.getId();
				Log.i(TAG, "Android retrieved ad id: " + adId);
				UnityPlayer.UnitySendMessage("GCMBridge", "RegisterAdvertisingId", adId);
				return;
			} else {
				// We don't have Google Play Services, we just use Android ID
				retrieveAndroidId();
			}
		} catch (Exception e) {
			// Any exception thrown during the lookup lands here and falls back to the Android id.
			Log.i(TAG, "Could not retrieve AdID: " + e.getClass() + " : "+ e.getMessage());

			retrieveAndroidId();
		}
	}
	/**
	 * Sends the secure Android id unless it is null or equals FIXED_BAD_ANDROID_ID. In those cases
	 * Unity receives AdvertisingIdFailed together with the value that was read.
	 */
	private static void retrieveAndroidId() {
		String androidId = Settings.Secure.getString( UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId != null && !androidId.equals(FIXED_BAD_ANDROID_ID)) // use androidID unless it is null or the known broken value
			UnityPlayer.UnitySendMessage("GCMBridge", "RegisterAdvertisingId", androidId); 
		else {
			UnityPlayer.UnitySendMessage("GCMBridge", "AdvertisingIdFailed", "GoogleAdId failed & bad androidID retrieved: "+androidId);
		}
	}	

	/**
	 * retrieveAndroidId rejects this value as a device id.
	 */
	private static final String FIXED_BAD_ANDROID_ID = "9774d56d682e549c";
	@SuppressWarnings("unused")
	private static void retrieveUUID() { // random id, generated once and kept in preferences
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		String uid = sharedPrefs.getString("generated-uuid", null);
		// Only the first call, when nothing is stored under generated-uuid, creates an id, so
		// later calls send the same one.
		if (uid == null) {
			uid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString("generated-uuid", uid);
			// commit writes synchronously, so the id is saved before it is sent to Unity.
			editor.commit();
		}
		UnityPlayer.UnitySendMessage("GCMBridge", "RegisterAdvertisingId", uid);
	}

	/**
	 * Receives the outcome of sending the token and stores it as the flag that the registration
	 * receiver later logs.
	 */
	public static void onServerRegister(boolean success) {
		Log.i("GCM", "Server registration Android callback: " + success);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		// apply writes in the background, unlike the commit in retrieveUUID.
		sharedPreferences.edit().putBoolean("sentTokenToServer", success) .apply();
	}

	/**
	 * Registers the receiver that process creates, so process must have run first.
	 */
	protected void onResume () {
		getActivity().registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));
	}
	
	/**
	 * Must pair with onResume, because unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	protected void onPause() {
		getActivity().unregisterReceiver(mRegistrationBroadcastReceiver);
	}

	/**
	 * Returns true only when Play Services report SUCCESS. For any other code, a user-resolvable
	 * error with displayErrorDialog set shows Google's dialog under
	 * PLAY_SERVICES_RESOLUTION_REQUEST, and otherwise the code is logged. Both of those paths
	 * return false.
	 */
	private static boolean checkPlayServices(boolean displayErrorDialog) {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

		int resultCode = apiAvailability.isGooglePlayServicesAvailable(getActivity());

		if(resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode) && displayErrorDialog) {
				apiAvailability.getErrorDialog(getActivity(),  resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("GCM", "This device is not supported. Code: " + resultCode);
				return false;
			}
			return false;
		}
		return true;
	}

	private static Activity getActivity(){
		return UnityPlayer.currentActivity;
	}
}
