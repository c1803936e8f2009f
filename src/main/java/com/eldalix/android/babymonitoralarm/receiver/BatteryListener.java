/*
 * Receives battery percent, or -1 if unknown, and whether the device is plugged in.
 */
package com.eldalix.android.babymonitoralarm.receiver;

public interface BatteryListener {
    public void onBatteryChanged(int percent, boolean isCharging);
}
