// Stand-in for Google Play services' availability check: services are there when the Play
// services package is installed on the device.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		try {
			// Checks only that the package exists, unlike Play services, which also reports
			// disabled or outdated services.
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public boolean isUserResolvableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Google Play services are missing.").create();
	}
}
