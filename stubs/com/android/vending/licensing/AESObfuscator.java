/*
 * Stand-in for the licensing library's obfuscator; the stand-in policy stores no licence data.
 */
package com.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
