/*
 * For three trial package names, replaces MyApp's static variant config by reflection with one
 * built for that name. It then checks the variant threshold and the two store URIs that StoreLinks
 * starts. The full-version link names the matching full package, .full, .fulla or .fulls, in that
 * variant's store scheme. The own-page link uses the activity's real package name, not the faked
 * one.
 */
package com.eldalix.android.babymonitoralarm.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;

import com.eldalix.android.babymonitoralarm.MyApp;
import com.eldalix.android.babymonitoralarm.VariantConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Rate this app and get the full version, per market variant. */
@RunWith(RobolectricTestRunner.class)
public class StoreLinksTest {

    /** MyApp holds the variant chosen from the package name; here it is chosen as that package would. */
    private static void installedAs(Activity a, final String packageName) throws Exception {
        // config is a private static field. setAccessible opens it, and set takes null because no
        // instance is involved.
        Field config = MyApp.class.getDeclaredField("config");
        config.setAccessible(true);
        // The wrapper changes only getPackageName. VariantConfig sees the faked name, and every
        // other call goes to the activity.
        config.set(null, new VariantConfig(new ContextWrapper(a) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        }));
    }

    @Test
    public void rateAndFullVersionLinksPerVariant() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        String own = a.getPackageName();
        // Columns: package suffix, expected threshold, full-version URI, own-page URI.
        String[][] variants = {
                {"trial", "543", "market://details?id=com.eldalix.android.babymonitoralarm.full", "market://details?id=" + own},
                {"triala", "544", "http://www.amazon.com/gp/mas/dl/android/com.eldalix.android.babymonitoralarm.fulla",
                        "http://www.amazon.com/gp/mas/dl/android/" + own},
                {"trials", "547", "samsungapps://ProductDetail/com.eldalix.android.babymonitoralarm.fulls",
                        "samsungapps://ProductDetail/" + own}};
        for (String[] v : variants) {
            installedAs(a, "com.eldalix.android.babymonitoralarm." + v[0]);
            assertEquals(Integer.parseInt(v[1]), MyApp.getVariantThreshold());
            StoreLinks.openFullVersionStorePage(a);
            // getNextStartedActivity removes the oldest started intent, so each assertion reads
            // the intent the call just before it started.
            assertEquals(v[2], shadowOf(a).getNextStartedActivity().getDataString());
            StoreLinks.openOwnStorePage(a);
            // The activity passed here isn't wrapped, so the own page carries its real package
            // name under the variant's scheme.
            assertEquals(v[3], shadowOf(a).getNextStartedActivity().getDataString());
        }
    }
}
