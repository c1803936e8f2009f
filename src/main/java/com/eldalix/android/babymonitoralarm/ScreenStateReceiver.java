/*
 * Keeps the screen state from on/off broadcasts in a static flag, read without an instance; it
 * reads on until the first SCREEN_OFF.
 */
package com.eldalix.android.babymonitoralarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenStateReceiver extends BroadcastReceiver {

	public static boolean screenOn = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions leave the flag unchanged.
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			screenOn = false;
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			screenOn = true;
		}

	}

}
