/*
 * Installs two fake packages through Robolectric's package manager, one with FLAG_STOPPED set in
 * its ApplicationInfo. The test checks that ConnectionTracker.bind refuses the stopped package and
 * binds the running one. The application's shadow records which service connections were actually
 * bound. A refusal therefore has to leave that record empty, while a success adds exactly one
 * entry. The shown PackageUtils.isPackageStopped reads this same flag bit.
 */
package com.eldalix.android.babymonitoralarm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import com.google.android.gms.common.tracking.ConnectionTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ConnectionTracker binds a service unless its package is stopped. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTrackerTest {

    /**
     * Installs a package whose ApplicationInfo carries the given flags. Returns an explicit intent
     * to pkg + ".Service"; no such service is declared, and the binding is still recorded by the
     * shadow.
     */
    private static Intent service(Application app, String pkg, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // A package counts as stopped only through this flags bit. Zero gives a running package.
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
        return new Intent().setComponent(new ComponentName(pkg, pkg + ".Service"));
    }

    @Test
    public void stoppedPackageIsRefusedOthersAreBound() {
        Application app = RuntimeEnvironment.getApplication();
        // The callbacks do nothing, because only whether this connection gets registered matters.
        ServiceConnection connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) { }
            @Override public void onServiceDisconnected(ComponentName name) { }
        };
        // ConnectionTracker is reached through getInstance, so both bind calls go through the same
        // instance.
        ConnectionTracker tracker = ConnectionTracker.getInstance();
        // bind answers false for the stopped package instead of trying to bind.
        assertFalse(tracker.bind(app, service(app, "com.example.stopped", ApplicationInfo.FLAG_STOPPED), connection,
                Context.BIND_AUTO_CREATE));
        // Nothing reached the application's bind, so no connection is recorded.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(tracker.bind(app, service(app, "com.example.running", 0), connection, Context.BIND_AUTO_CREATE));
        // The running package's binding is the single recorded one.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // Releases the one binding the running package got.
        tracker.unbind(app, connection);
    }
}
