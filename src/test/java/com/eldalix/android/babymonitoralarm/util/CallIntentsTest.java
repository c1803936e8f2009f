/*
 * Registers fake ACTION_CALL handlers for tel: URIs in Robolectric's package manager, one at a
 * time. After each, it checks which package createCallIntent targets. hasCallHandler stays false
 * until the first handler exists. The later example handler replaces the first as the choice. The
 * telecom package beats both. A handler whose filter carries CATEGORY_DEFAULT beats everything.
 */
package com.eldalix.android.babymonitoralarm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The call handler choice behind the call to the parent and the check before monitoring. */
@RunWith(RobolectricTestRunner.class)
public class CallIntentsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Adds an activity named pkg + ".Call" whose filter matches ACTION_CALL with the tel scheme.
     * CATEGORY_DEFAULT is added only when isDefault is set.
     */
    private void handler(String pkg, boolean isDefault) {
        ComponentName c = new ComponentName(pkg, pkg + ".Call");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_CALL);
        f.addDataScheme("tel");
        if (isDefault) f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    private String chosen() {
        // The number only has to be a valid tel target. Only the package the intent is pinned to
        // is checked.
        return CallIntents.createCallIntent(app, "+420777123456").getPackage();
    }

    @Test
    public void handlerChoice() {
        assertFalse(CallIntents.hasCallHandler(app));
        handler("com.example.voip", false);
        assertTrue(CallIntents.hasCallHandler(app));
        assertEquals("com.example.voip", chosen());
        handler("com.example.another", false);
        assertEquals("com.example.another", chosen());
        // The telecom package wins over both example packages, although it was added last.
        handler("com.android.server.telecom", false);
        assertEquals("com.android.server.telecom", chosen());
        // The only handler with CATEGORY_DEFAULT wins even over the telecom package.
        handler("com.example.dialer", true);
        assertEquals("com.example.dialer", chosen());
    }
}
