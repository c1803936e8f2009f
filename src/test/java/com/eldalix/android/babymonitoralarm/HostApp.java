package com.eldalix.android.babymonitoralarm;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;

import com.eldalix.android.babymonitoralarm.message.MessageLoader;
import com.eldalix.android.babymonitoralarm.trial.TrialManager;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part under Robolectric, as a device would give it: a signed package installed now,
 * mounted external storage, and the message sheet and trial server settings pointed at this
 * machine. Then the real MyApp starts.
 */
public class HostApp extends MyApp {
    @Override
    public void onCreate() {
        PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        info.signatures = new Signature[] {new Signature("0102")};
        info.firstInstallTime = System.currentTimeMillis();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MessageLoader.sheetUrl = System.getProperty("sheetUrl", "http://localhost:8000/messages.csv");
        TrialManager.runInfoUrl = System.getProperty("runInfoUrl", "http://localhost:8080/getRunInfo");
        super.onCreate();
    }
}
