/*
 * Turns each battery-changed broadcast into a whole-number percentage and a plugged-in flag for
 * its BatteryListener. It receives broadcasts only between register and unregister, which both use
 * the Context given at construction.
 */
package com.eldalix.android.babymonitoralarm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryReceiver extends BroadcastReceiver {

    Context context;

    BatteryListener listener;

    public BatteryReceiver(Context context, BatteryListener listener){
        this.context = context;
        this.listener = listener;
    }

    public void register(){

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(this, ifilter);
    }

    public void unregister(){
        // The IllegalArgumentException thrown for a receiver that is not registered is swallowed,
        // so an extra unregister does nothing.
        try {
            context.unregisterReceiver(this);
        }catch(IllegalArgumentException e) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent){

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // Missing extras read as -1, so the percentage is -1 unless both are valid; for example
        // level 45 and scale 50 give 90. Any positive plug type counts as charging.
        int percentage = (level >= 0 && scale > 0 ? (level * 100) / scale : -1);

        listener.onBatteryChanged(percentage, plugged > 0);
    }
}
