/*
 * Stand-in for the licensing library's checker. The licence server can't be had, so every check
 * is refused: checkAccess always answers dontAllow on the main thread. No key, setting or date
 * changes that.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    /** The reason given with every refusal. */
    public static final int NOT_LICENSED = 1;

    /**
     * Ignores every argument, whereas the library's constructor decodes the public key and throws
     * on an invalid one.
     */
    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(NOT_LICENSED);
            }
        });
    }

    public void onDestroy() {
    }
}
