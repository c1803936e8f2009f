/*
 * Starts a license check with checkLicense and frees it with release.
 */
package com.eldalix.android.babymonitoralarm;

public interface LicenseCheck {
	void checkLicense();

	void release();
}
