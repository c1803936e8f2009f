/*
 * Stand-in for the licensing library's policy; it keeps nothing, since the stand-in checker
 * always refuses.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
    /**
     * Ignores both arguments, whereas the library's policy loads its saved licence state here.
     */
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
