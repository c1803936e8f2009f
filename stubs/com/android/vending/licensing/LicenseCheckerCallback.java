/*
 * Stand-in for the licensing library's callback (the licence server can't be had here).
 * Only the members this app calls.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
