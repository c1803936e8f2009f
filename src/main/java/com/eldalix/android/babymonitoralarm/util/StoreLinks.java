/*
 * Opens a store page for either the full version or the running package, choosing the store by the
 * value MyApp.getVariantThreshold returns. Each store path builds an intent for its own URI scheme
 * and ignores the error if no activity can open it, so a missing store app simply does nothing.
 * Any value other than the three handled ones opens nothing.
 */
package com.eldalix.android.babymonitoralarm.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.eldalix.android.babymonitoralarm.MyApp;

// market variants: 543 Google Play, 544 Amazon, 547 Samsung
public class StoreLinks {

    public static void openFullVersionStorePage(Activity activity) {
        // The full-version package name is fixed for each store, while openOwnStorePage uses the
        // running package's name instead.
        if (MyApp.getVariantThreshold() == 543) {
            try {
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.eldalix.android.babymonitoralarm.full"));
                activity.startActivity(intent);
            } catch (Exception anfe) {

            }
        } else if (MyApp.getVariantThreshold() == 544) {
            String url = "http://www.amazon.com/gp/mas/dl/android/com.eldalix.android.babymonitoralarm.fulla";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {

            }
        } else if(MyApp.getVariantThreshold() == 547){
            Intent intent = new Intent();
            // No action is set on this intent, unlike the other two branches; only the data URI
            // and the flags are given.
            intent.setData(Uri.parse("samsungapps://ProductDetail/com" +
                    ".eldalix.android.babymonitoralarm.fulls"));
            // FLAG_INCLUDE_STOPPED_PACKAGES is added only from HONEYCOMB up; older versions get
            // only the new-task and clear-top flags.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_INCLUDE_STOPPED_PACKAGES : Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP;
            intent.addFlags(flags);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {

            }
        }
    }


    /**
     * Has the same three branches as openFullVersionStorePage, with the application context's
     * package name in place of the fixed full-version name.
     */
    public static void openOwnStorePage(Activity activity) {
        if (MyApp.getVariantThreshold() == 543) {
            try {
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id="
                                + activity.getApplicationContext()
                                .getPackageName()));
                activity.startActivity(intent);
            } catch (Exception anfe) {

            }
        } else if (MyApp.getVariantThreshold() == 544) {
            String url = "http://www.amazon.com/gp/mas/dl/android/"
                    + activity.getApplicationContext()
                    .getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
            }
        } else if(MyApp.getVariantThreshold() == 547){
            // The package name is appended directly after "ProductDetail/", the same form the
            // full-version branch spells out.
            String uri = "samsungapps://ProductDetail/" + activity.getApplicationContext()
                    .getPackageName();
            Intent intent = new Intent();
            intent.setData(Uri.parse(uri));
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_INCLUDE_STOPPED_PACKAGES : Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP;
            intent.addFlags(flags);

            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {

            }
        }
    }
}
