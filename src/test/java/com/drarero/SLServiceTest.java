/*
 * Drives SLService with screen broadcasts and simulated proximity events, then checks its wake
 * lock, keyguard and sensor listener. start() stores the settings before creating the service,
 * SCREEN_OFF registers the listener, and pass() sends hand passes. The effects of the passes are
 * polled in real time with await. Later steps check that SCREEN_ON, onDestroy and the
 * updateSetting broadcast give back what the unlock took.
 */
package com.drarero;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;

/** SLService counts hand passes over the proximity sensor while the screen is off. */
@RunWith(RobolectricTestRunner.class)
public class SLServiceTest {

    /**
     * All four fields are set fresh in setUp for each test; sensor is the proximity sensor added
     * to the shadow SensorManager.
     */
    private Application app;
    private Sensor sensor;
    private SensorManager sensorManager;
    private KeyguardManager keyguardManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sensor = SensorLockTest.addProximitySensor(app);
        sensorManager = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        keyguardManager = (KeyguardManager) app.getSystemService(Application.KEYGUARD_SERVICE);
        // Makes inKeyguardRestrictedInputMode() report true, so the device looks locked to the
        // service.
        shadowOf(keyguardManager).setinRestrictedInputMode(true);
    }

    /**
     * Reads a private field of the service by reflection. Any lookup or access failure becomes an
     * AssertionError, so the test fails without declaring checked exceptions. SensorLockTest uses
     * it too, to check that settings reach a running service.
     */
    static Object field(SLService service, String name) {
        try {
            Field field = SLService.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The settings are committed synchronously before create(), so they are already stored when
     * the service is created.
     */
    private SLService start(boolean onlyLight) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("only_light", onlyLight)
                .putString("unlock_time", "1500").putString("screenon_time", "2000").commit();
        return Robolectric.buildService(SLService.class).create().get();
    }

    /**
     * Idling lets the service's receiver handle the broadcast before the caller's next assertion.
     */
    private void screen(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each pass is a near and a far event. */
    private void pass(int times) {
        // For times = 3 the loop sends six events with values 0, 5, 0, 5, 0, 5: even indexes send
        // 0 and odd indexes send 5.
        for (int i = 0; i < times * 2; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(new float[] {i % 2 == 0 ? 0f : 5f}).build());
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for at most 20 seconds of wall-clock time. The assertion fails the
        // test with "timed out" once the deadline passes and the condition is still false.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Only the most recently created wake lock is checked; null means none was ever created, which
     * counts as not held.
     */
    private static boolean wakeLockHeld() {
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        return wakeLock != null && wakeLock.isHeld();
    }

    private boolean keyguardEnabled() {
        // A new lock is requested on each call, and its shadow's enabled state is read.
        return shadowOf(keyguardManager.newKeyguardLock("test")).isEnabled();
    }

    @Test
    public void threePassesUnlockAndScreenOnReleases() throws InterruptedException {
        SLService service = start(false);
        screen(Intent.ACTION_SCREEN_OFF);
        // SCREEN_OFF registers the service's sel listener on the proximity sensor.
        assertTrue(shadowOf(sensorManager).hasListener(service.sel, sensor));

        pass(3);
        // With only_light off, three passes both acquire the wake lock and disable the keyguard.
        await(SLServiceTest::wakeLockHeld);
        assertFalse(keyguardEnabled());

        // SCREEN_ON drops the listener and the wake lock at once; the keyguard is only enabled
        // again on the next SCREEN_OFF.
        screen(Intent.ACTION_SCREEN_ON);
        assertFalse(shadowOf(sensorManager).hasListener(service.sel, sensor));
        assertFalse(wakeLockHeld());
        screen(Intent.ACTION_SCREEN_OFF);
        assertTrue(keyguardEnabled());
    }

    @Test
    public void fewerPassesDoNotUnlock() throws InterruptedException {
        SLService service = start(false);
        screen(Intent.ACTION_SCREEN_OFF);
        pass(2);
        // Two passes fall short of an unlock. Waiting for clickMount to return to zero shows the
        // events were handled before the test checks that no wake lock was ever created.
        await(() -> (int) field(service, "clickMount") == 0);
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertTrue(keyguardEnabled());
    }

    @Test
    public void onlyLightWakesWithoutKeyguardAndReleasesAfterScreenOnTime() throws InterruptedException {
        SLService service = start(true);
        screen(Intent.ACTION_SCREEN_OFF);
        pass(3);
        await(SLServiceTest::wakeLockHeld);
        // With only_light on, the screen is woken but the keyguard stays enabled.
        assertTrue(keyguardEnabled());

        screen(Intent.ACTION_SCREEN_ON);
        assertFalse(shadowOf(sensorManager).hasListener(service.sel, sensor));
        // Unlike the default mode, SCREEN_ON leaves the wake lock held here; it is released later
        // without further input, which the await waits for.
        assertTrue(wakeLockHeld());
        await(() -> !wakeLockHeld());
    }

    @Test
    public void stoppingAfterUnlockGivesBackKeyguardWakeLockAndSensor() throws InterruptedException {
        SLService service = start(false);
        screen(Intent.ACTION_SCREEN_OFF);
        pass(3);
        await(SLServiceTest::wakeLockHeld);

        // Destroying the service while it is unlocked must restore the keyguard, release the wake
        // lock and unregister the listener.
        service.onDestroy();
        assertTrue(keyguardEnabled());
        assertFalse(wakeLockHeld());
        assertFalse(shadowOf(sensorManager).hasListener(service.sel, sensor));
    }

    @Test
    public void keyguardComesBackWhenOnlyLightIsTurnedOnAfterUnlock() throws InterruptedException {
        start(false);
        screen(Intent.ACTION_SCREEN_OFF);
        pass(3);
        await(SLServiceTest::wakeLockHeld);
        screen(Intent.ACTION_SCREEN_ON);

        // Turning only_light on after an unlock, then sending updateSetting through screen(), must
        // still bring the keyguard back on the next SCREEN_OFF.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("only_light", true).commit();
        screen("com.drarero.updateSetting");
        screen(Intent.ACTION_SCREEN_OFF);
        assertTrue(keyguardEnabled());
    }
}
