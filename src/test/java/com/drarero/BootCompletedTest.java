/*
 * Checks that a boot-completed broadcast starts SLService only when a proximity sensor exists and
 * startup_unlock is on, which it is when never set.
 */
package com.drarero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start at boot. */
@RunWith(RobolectricTestRunner.class)
public class BootCompletedTest {

    private Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the service Intent started by one boot broadcast, or null if none was started.
     * Clearing first stops a start from an earlier boot in the same test from being read again.
     */
    private Intent boot() {
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver runs on the main looper, so the looper must be idled before anything is
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void startsServiceOnlyWithSensorAndUnlockOn() {
        assertNull(boot());
        SensorLockTest.addProximitySensor(app);
        assertEquals(SLService.class.getName(), SensorLockTest.serviceOf(app, boot()));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("startup_unlock", false).commit();
        assertNull(boot());
    }
}
