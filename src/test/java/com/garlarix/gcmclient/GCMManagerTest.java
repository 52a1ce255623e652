/*
 * Robolectric tests that call GCMManager's static entry points and judge each outcome by what
 * reaches Unity, which is read back from log lines under the tag "Unity", along with the started
 * services, dialogs and broadcasts that Robolectric's shadows capture. Play services count as
 * present only after installPlayServices adds their package, because the availability check looks
 * for nothing else.
 */
package com.garlarix.gcmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GCMManagerTest {
	private UnityPlayerActivity activity;

	@Before
	public void startUnity() {
		// setupActivity runs onCreate, so each test's fresh activity becomes
		// UnityPlayer.currentActivity.
		activity = Robolectric.setupActivity(UnityPlayerActivity.class);
	}

	private void installPlayServices() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.gms";
		// Installing this package is all the availability check needs to report success.
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	private static List<String> logged(String tag) {
		// Keeps only the message text, in logging order, so the assertions compare whole lists and
		// catch both extra and missing messages.
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).toList();
	}

	@Test
	public void advertisingIdGoesToUnity() {
		installPlayServices();
		GCMManager.retrieveAdvertisingId();
		// The id is made on the first call and then kept, so this read returns the same id that
		// GCMManager sent.
		String adId = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
		assertEquals(List.of("GCMBridge.RegisterAdvertisingId: " + adId), logged("Unity"));
	}

	@Test
	public void withoutPlayServicesTheAndroidIdGoesToUnityUnlessItIsTheBadOne() {
		// No Play services package is installed here, so both calls fall back to ANDROID_ID; the
		// expected log shows the first value passed on and the second rejected as bad.
		for (String id : new String[] {"0123456789abcdef", "9774d56d682e549c"}) {
			Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
			GCMManager.retrieveAdvertisingId();
		}
		assertEquals(List.of("GCMBridge.RegisterAdvertisingId: 0123456789abcdef",
				"GCMBridge.AdvertisingIdFailed: GoogleAdId failed & bad androidID retrieved: 9774d56d682e549c"), logged("Unity"));
	}

	@Test
	public void processWithoutPlayServicesShowsTheDialogAndStartsNothing() {
		GCMManager.process("1234");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Without Play services no RegistrationIntentService intent is queued at all.
		assertNull(shadowOf(activity).getNextStartedService());
	}

	private void runStartedService(String senderId) {
		installPlayServices();
		GCMManager.process(senderId);
		Intent intent = shadowOf(activity).getNextStartedService();
		assertEquals(senderId, intent.getStringExtra("EXTRA_SENDER_ID"));
		// Robolectric only records started services, so the test builds the service and calls
		// onHandleIntent itself, on the test thread.
		Robolectric.buildService(RegistrationIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	@Test
	public void processRegistersTheTokenWithUnity() throws Exception {
		runStartedService("1234");
		// The token is the sender id plus an install id kept in preferences, so registering again
		// yields the same token that Unity got.
		String token = GoogleCloudMessaging.getInstance(activity).register("1234");
		assertEquals(List.of("GCMBridge.RegisterToken: " + token), logged("Unity"));
		assertEquals("registrationComplete", shadowOf(activity).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void anEmptySenderIdFails() {
		runStartedService("");
		// The empty id reaches register, and the message of its IOException becomes the
		// TokenFailed argument.
		assertEquals(List.of("GCMBridge.TokenFailed: no sender id"), logged("Unity"));
	}

	@Test
	public void theReceiverLogsWhatTheServerAnswered() {
		GCMManager.process("1234");
		GCMManager manager = new GCMManager();
		manager.onResume();
		for (boolean sent : new boolean[] {true, false}) {
			// Each flag is set before its broadcast, because the receiver logs whatever flag is
			// current at delivery.
			GCMManager.onServerRegister(sent);
			activity.sendBroadcast(new Intent("registrationComplete"));
			// Receivers run on the main looper, so it is idled before the next flag changes.
			ShadowLooper.idleMainLooper();
		}
		manager.onPause();
		activity.sendBroadcast(new Intent("registrationComplete"));
		ShadowLooper.idleMainLooper();
		// The broadcast sent after onPause adds no line, which shows that onPause unregisters the
		// receiver.
		assertEquals(List.of("token sent to server", "token NOT sent to server"), logged("GCMManager"));
	}
}
