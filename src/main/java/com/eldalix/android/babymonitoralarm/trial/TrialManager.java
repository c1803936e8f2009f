/*
 * Decides whether the trial has expired and reports the outcome through a TrialListener. The
 * install date starts as the package's first-install time, falling back to the APK file's
 * modification time. checkTrialStatus may replace it with a time stored in the "trial" preferences
 * or with one returned by the run-info server. Expiry is 90 days after that date; once reached it
 * is stored as an "expired" flag, which checkTrialStatus tests before anything else. Before
 * expiry, onTrialStatus reports whether 76 days have passed. The preferences also hold the time of
 * the last "full version" notice.
 */
package com.eldalix.android.babymonitoralarm.trial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TrialManager {
    public static final MediaType JSON_MEDIA_TYPE = MediaType
            .parse("application/json; charset=utf-8");
    /**
     * Address the run info is posted to; a setting, so a run can point it at another server.
     */
    public static String runInfoUrl = "https://api.example/getRunInfo";
    Activity activity;
    SharedPreferences prefs;
    /**
     * The date the trial is measured from; null only when both package lookups return null, and
     * reassigned by checkTrialStatus from the preferences or the server reply.
     */
    Date installDate;
    /**
     * Assigned only by getExpiryDate, so getDaysLeft needs getExpiryDate to have run first.
     */
    Date expiryDate;

    public TrialManager(Activity activity) {
        this.activity = activity;
        // A private preferences file holding the expired flag, the saved install time and the last
        // notice time.
        prefs = this.activity.getSharedPreferences("trial", Context.MODE_PRIVATE);
        String packageName = this.activity.getPackageName();
        installDate = getInstallDate(this.activity.getPackageManager(), packageName);
    }

    /**
     * Uses the recorded first-install time, and the APK's modification time only when that lookup
     * returns null.
     */
    private Date getInstallDate(PackageManager packageManager, String packageName) {
        return firstNonNull(
                getFirstInstallTime(packageManager, packageName),
                getApkModifiedDate(packageManager, packageName));
    }

    /**
     * Returns the first non-null argument in order, or null when all are null or none are given.
     */
    private Date firstNonNull(Date... dates) {
        for (Date date : dates) {
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    /**
     * Builds a string of the prefix "35" followed by seven digits, each being a Build field's
     * length modulo 10 (a BOARD of length 12 adds "2"). That string's hashCode becomes the UUID's
     * high bits and the serial text's hashCode its low bits, so the same device fields give the
     * same id.
     */
    public static String getVendorId() {
        String m_szDevIDShort = "35" +
                Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
                Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10;

        String serial = null;
        try {
            // If the reflective lookup throws, the literal text "serial" is hashed instead, so an
            // id is still returned.
            serial = Build.class.getField("SERIAL").toString();
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            serial = "serial";
        }

        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }

    /**
     * Returns the APK file's last-modified time, or null if the package is not found or the file
     * does not exist.
     */
    private Date getApkModifiedDate(PackageManager packageManager, String packageName) {
        Date date = null;
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);
            File apkPath = new File(ai.sourceDir);
            if (apkPath.exists()) {
                date = new Date(apkPath.lastModified());
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return date;
    }

    private Date getFirstInstallTime(PackageManager packageManager, String packageName) {
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // Read through reflection, so a platform without the field lands in the catch and
            // yields null instead of failing.
            long installTime = PackageInfo.class.getField("firstInstallTime").getLong(packageInfo);
            return new Date(installTime);
        } catch (PackageManager.NameNotFoundException
                | IllegalAccessException
                | NoSuchFieldException
                | IllegalArgumentException
                | SecurityException e) {
            return null;
        }

    }

    // install time saved in the preferences by an earlier check, or null
    private Date readStoredInstallTime() {
        // Zero is the default for a missing key, so a stored value of 0 also reads as "not saved".
        long value = prefs.getLong("installTime", 0L);
        return value != 0L ? new Date(value) : null;
    }

    // saves the current time into the preferences
    private void saveInstallTime() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("installTime", System.currentTimeMillis());
        editor.commit();
    }

    // true once 76 days have passed since the install date
    private boolean isTrialPeriodOver() {
        long timediff = System.currentTimeMillis() - installDate.getTime();
        // Integer division drops partial days, so 75.9 elapsed days count as 75 and the period is
        // not yet over.
        long days = timediff / (24L * 3600L * 1000L);
        if (days >= 76L) {
            long lastCheckTime = getLastInfoTime();
            // Once the period is over, the notice time is refreshed only when 4 whole days have
            // passed beyond the 96-hour mark after the previous notice, which is 8 days in all.
            // With no notice saved, the stored 0 makes this true at once. The method returns true
            // either way.
            timediff = System.currentTimeMillis() - (lastCheckTime + 96L * 3600L * 1000L);
            days = timediff / (24L * 3600L * 1000L);
            if (days >= 4L) {
                saveLastInfoTime();
            }
            return true;
        }
        return false;
    }

    private void markExpired() {
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so the flag is on disk before the listener is told.
        editor.putBoolean("expired", true);
        editor.commit();
    }

    private void saveLastInfoTime() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastInfoAboutFullVersion", System.currentTimeMillis());
        editor.commit();
    }

    private long getLastInfoTime() {
        return prefs.getLong("lastInfoAboutFullVersion", 0L);
    }

    private boolean isExpiredFlagSet() {
        return prefs.getBoolean("expired", false);
    }


    public Date getExpiryDate() {
        // Recomputed from the current installDate on every call, 90 days' worth of milliseconds
        // later, and cached for getDaysLeft.
        expiryDate = new Date(installDate.getTime() + 90L * 24L * 3600L * 1000L);
        return expiryDate;
    }

    /**
     * onTrialExpired signals a finished trial; onTrialStatus is used otherwise, with true once 76
     * days have passed.
     */
    public interface TrialListener {
        void onTrialStatus(boolean expired);

        void onTrialExpired();
    }

    /**
     * Checks run in order: the expired flag, the expiry of the package-derived date, then a saved
     * install time. Only when none of these decides is the run-info request sent. The first three
     * paths call the listener on the calling thread; the network path calls it later from OkHttp's
     * background thread.
     */
    public void checkTrialStatus(final TrialListener listener) {
        final Date now = new Date();
        if (isExpiredFlagSet()) {
            listener.onTrialExpired();
            return;
        }
        // installDate is null here when both package lookups returned null, so the check is
        // skipped.
        if (installDate != null && now.after(getExpiryDate())) {
            markExpired();
            listener.onTrialExpired();
            return;
        }

        Date storedDate = readStoredInstallTime();
        if (storedDate != null) {
            // A saved install time replaces the package-derived date before expiry is tested
            // again.
            installDate = storedDate;
            if (now.after(getExpiryDate())) {
                markExpired();
                listener.onTrialExpired();
                return;
            }
            listener.onTrialStatus(isTrialPeriodOver());
            return;
        }

        String versionName = "unknown";
        try {
            versionName = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        OkHttpClient client = new OkHttpClient();
        try {
            // The request body carries the package name, device id, version name, language, device
            // maker and model, and OS release.
            JSONObject json = new JSONObject();
            json.put("appId", this.activity.getPackageName());
            json.put("vendorId", getVendorId());
            json.put("version", versionName);
            json.put("language", Locale.getDefault().getLanguage());
            json.put("platform", Build.MANUFACTURER + " " + Build.MODEL);
            json.put("osVersion", Build.VERSION.RELEASE);

            final RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json
                    .toString());

            final String userAgent = "Baby Monitor Alarm(Android) /" + versionName + " (" + Build.MANUFACTURER + " " + Build.MODEL + ";  Android " + Build.VERSION.RELEASE + ")";

            Request request = new Request.Builder()
                    .url(runInfoUrl)
                    .post(body).header("User-Agent", userAgent).build();

            // enqueue returns at once, so saveInstallTime below runs without waiting for the
            // reply.
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onResponse(Call arg0, Response arg1) throws IOException {
                    if (null == arg1) {
                        return;
                    }
                    try {
                        String lastFilesJson = arg1.body().string().toString();
                        JSONObject responseJson = new JSONObject(lastFilesJson);
                        // The server's installDate, in epoch milliseconds, replaces the local
                        // date. A missing or non-numeric field throws JSONException, which falls
                        // back to the unchanged date.
                        long installDateLong = responseJson.getLong("installDate");
                        installDate = new Date(installDateLong);

                        if (now.after(getExpiryDate())) {
                            markExpired();
                            listener.onTrialExpired();
                            return;
                        }
                        listener.onTrialStatus(isTrialPeriodOver());

                    } catch (JSONException e) {
                        listener.onTrialStatus(isTrialPeriodOver());
                    }
                }

                @Override
                public void onFailure(Call arg0, IOException arg1) {
                    // On a network failure, status is judged from the install date as it stands,
                    // the same as for a malformed reply.
                    listener.onTrialStatus(isTrialPeriodOver());
                }
            });
        } catch (JSONException e) {
        }
        // Runs on this first-time path whether or not the request could be built. The next call
        // therefore takes the saved-install-time branch, with the current time as its start.
        saveInstallTime();
    }

    public long getDaysLeft() {
        // Whole days until expiry, truncated toward zero and negative after expiry; 36 hours left
        // gives 1.
        return (expiryDate.getTime() - System.currentTimeMillis()) / (24L * 3600L * 1000L);
    }
}
