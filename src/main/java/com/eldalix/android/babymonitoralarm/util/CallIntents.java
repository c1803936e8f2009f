/*
 * Builds ACTION_CALL intents for a phone number and tries to bind each to a single handler app.
 * queryCallHandlers turns the activities resolved for an intent into CallHandlerInfo records.
 * createCallIntent uses those records to pick a package: first the handler marked default, then
 * one whose package name contains a telephony package name, then the first listed. It keeps that
 * choice only if the bound intent resolves to exactly one handler. hasCallHandler reports whether
 * this process yields an intent with a package set.
 */
package com.eldalix.android.babymonitoralarm.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.eldalix.android.babymonitoralarm.MyApp;

import java.util.ArrayList;
import java.util.List;

public class CallIntents {

    /**
     * The number is fixed, because only the set of handlers for a tel: call matters here.
     */
    private static Intent createDummyCallIntent() {
        return new Intent(Intent.ACTION_CALL,
                Uri.parse("tel:" + "123456789"));
    }

    /**
     * Create a call intent that resolves to the OEM Phone/Dialer app, if one
     * exists.
     */
    public static Intent createCallIntent(Context context, String number) {

        // Two intents with the same number are built. callIntent is returned as it is when no
        // single choice is found; fallback gets the chosen package and is checked before use.
        Intent callIntent = new Intent(Intent.ACTION_CALL,
                Uri.parse("tel:" + number));
        Intent fallback = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));

        List<CallHandlerInfo> callHandlers = queryCallHandlers(context,
                callIntent, false);

        // There's only a single matching call handler.
        if (callHandlers.size() == 1) {
            callIntent.setPackage(callHandlers.get(0).packageName);
            return callIntent;
        }

        // There is more than one call handler but is there an OEM Phone/Dialer?
        if (callHandlers.size() > 1) {

            // getDefaultCallHandler runs its own query with the fixed number instead of reusing
            // callHandlers.
            CallHandlerInfo defaultCallHandlerInfo = getDefaultCallHandler(context);
            if (defaultCallHandlerInfo != null) {
                fallback.setPackage(defaultCallHandlerInfo.packageName);
            } else {
                String likelyPhoneApp = null;
                // Every pair is tested and a later match overwrites an earlier one, so the last
                // matching handler for the last matching name wins.
                for (String packageName : TELEPHONY_PACKAGES) {
                    for (CallHandlerInfo info : callHandlers) {
                        if (info.packageName.contains(packageName)) {
                            likelyPhoneApp = info.packageName;
                        }
                    }
                }
                if (likelyPhoneApp != null) {
                    fallback.setPackage(likelyPhoneApp);
                } else {
                    fallback.setPackage(callHandlers.get(0).packageName);
                }
            }

            // make sure we have only one handler when setting the package
            if (hasSingleHandler(context, fallback)) {
                return fallback;
            }

        }

        // Reached with zero handlers, or when the chosen package does not narrow resolution to one
        // handler; the intent then has no package set.
        return callIntent;
    }

    /**
     * Query the call intent resolvers on the system.
     */
    private static List<CallHandlerInfo> queryCallHandlers(Context context, Intent callIntent, boolean logInfo) {

        List<CallHandlerInfo> callHandlers = new ArrayList<CallHandlerInfo>();

        PackageManager pm = context.getPackageManager();

        List<ResolveInfo> callActivities = IntentResolver.queryActivities(context.getApplicationContext(), callIntent);

        String logHandlerString = "";

        for (int i = 0; i < callActivities.size(); i++) {
            ResolveInfo ri = callActivities.get(i);
            ActivityInfo ai = ri.activityInfo;

            String packageName = ai.packageName;
            String activityName = ai.name;


            ApplicationInfo applicationInfo;
            try {
                applicationInfo = pm.getApplicationInfo(packageName, 0);
            } catch (Exception e) {
                // Activities whose application info cannot be read are skipped, so the result can
                // be shorter than the resolved list.
                continue;
            }

            CharSequence label;
            // An activity-level label resource takes precedence over the application label;
            // labelString stays null when the lookup yields null.
            if (ri.labelRes != 0) {
                label = pm.getText(packageName, ri.labelRes, null);
            } else {
                label = pm.getApplicationLabel(applicationInfo);
            }
            String labelString = label != null ? label.toString() : null;

            CallHandlerInfo info = new CallHandlerInfo();
            info.activityName = activityName;
            info.packageName = packageName;
            info.label = labelString;
            // getDefaultCallHandler picks its result from this flag.
            info.isDefault = ri.isDefault;
            logHandlerString += activityName + ";" + packageName + ";" + labelString + ";"
                    + info.isDefault + "|";

            callHandlers.add(info);
        }

        return callHandlers;
    }

    /**
     * True only when the intent, as bound, resolves to exactly one handler; zero handlers count as
     * false.
     */
    private static boolean hasSingleHandler(Context context, Intent callIntent) {
        List<CallHandlerInfo> callHandlers = queryCallHandlers(context, callIntent, false);
        return callHandlers.size() == 1;
    }

    private static final String[] TELEPHONY_PACKAGES = new String[]{
            "com.android.phone",
            "com.android.server.telecom"
    };

    /**
     * Returns the last handler flagged as default for a tel: call, or null when none is flagged.
     */
    public static CallHandlerInfo getDefaultCallHandler(Context context) {
        CallHandlerInfo defaultCallHandlerInfo = null;

        List<CallHandlerInfo> callHandlers = queryCallHandlers(context, createDummyCallIntent(), false);
        for (CallHandlerInfo handlerInfo : callHandlers) {
            if (handlerInfo.isDefault) {
                defaultCallHandlerInfo = handlerInfo;
            }
        }
        return defaultCallHandlerInfo;
    }

    /**
     * Determine if a call intent bound to a specific handler package can be created.
     *
     * @param context Context to use to fetch package manager
     * @return True if the created call intent has a package set
     */
    public static boolean hasCallHandler(Context context) {
        // Fall back to a dummy number when no phone number is set
        String number = MyApp.phoneNumber != null && MyApp.phoneNumber.length() > 0 ? MyApp.phoneNumber : "123456789";
        // When several handlers exist and no package narrows them to one, or when there are none,
        // the intent comes back without a package and the check below fails.
        Intent callIntent = createCallIntent(context, number);

        return callIntent != null && callIntent.getPackage() != null && callIntent.getPackage().length() > 0;
    }
}
