/*
 * Implements LicenseCheck with the Android licensing library. The constructor builds a
 * LicenseChecker backed by a ServerManagedPolicy, and checkLicense passes the stored callback to
 * it, which receives the result asynchronously. release should follow once the owner is finished
 * with the check.
 */
package com.eldalix.android.babymonitoralarm;

import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.eldalix.android.babymonitoralarm.activity.MainActivity;

public class LicenseManager implements LicenseCheck {

	private LicenseCheckerCallback callback;
	private final LicenseChecker checker;

	// salt for the license data obfuscator
	private static final byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0 };

	public LicenseManager(MainActivity mainActivity, LicenseCheckerCallback callback) {
		this.callback = callback;
		// ANDROID_ID wrapped in fixed letters, combined with the salt and package name, keys the
		// encoding of the policy's cached license data, which ties that cache to this device and
		// app.
		String android_id = Settings.Secure.getString(mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		String prefix = "E";
		String suffix = "T";
		String deviceId = prefix + android_id + suffix;
		this.checker = new LicenseChecker(mainActivity.getApplicationContext(), new ServerManagedPolicy(

		mainActivity, new AESObfuscator(salt, mainActivity.getPackageName(), deviceId)),
				"YOUR_BASE64_PUBLIC_KEY");

	}

	@Override
	public void checkLicense() {
		checker.checkAccess(callback);

	}

	@Override
	public void release() {
		if (checker != null) {
			checker.onDestroy();
		}
	}

}
