/*
 * Tests the home-screen widget provider. An update broadcast draws the icon from the
 * startup_unlock setting, and each tap on the button flips the setting, starts or stops SLService
 * and redraws the icon. WidgetShadow makes updates addressed to the provider by ComponentName
 * reach widgets created in the shadow host, and SensorLockTest installs it as well.
 */
package com.drarero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorLockWidgetTest.WidgetShadow.class)
public class SensorLockWidgetTest {

    /**
     * Host side only: hands an update addressed to a provider to that provider's widgets, as the
     * launcher does; Robolectric's own shadow takes widget ids only.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetShadow extends ShadowAppWidgetManager {
        /**
         * Looks up the ids the shadow host has created for this provider and forwards them to the
         * id-based update, so a widget made with createWidget is redrawn.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    static int icon(AppWidgetManager manager, int widget) {
        // Returns the drawable resource the widget's ImageButton was built from. The tests expect
        // R.drawable.icon when startup_unlock is on and icon2 when it is off.
        ImageButton button = shadowOf(manager).getViewFor(widget).findViewById(R.id.ImageButton);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void drawsSettingAndTapFlipsIt() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widget = shadowOf(manager).createWidget(SensorLockWidget.class, R.layout.appwidget_provider_layout);
        // The setting is turned off before the update, so the drawn icon can be told apart from
        // the on state.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("startup_unlock", false).commit();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.icon2, icon(manager, widget));

        // Taps the button in the view the shadow host holds; idling then runs whatever the tap
        // sends.
        shadowOf(manager).getViewFor(widget).findViewById(R.id.ImageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Tools.getStartUnlock(app));
        assertEquals(SLService.class.getName(), SensorLockTest.serviceOf(app, shadowOf(app).getNextStartedService()));
        // The first tap turns the setting on, starts SLService and shows icon.
        assertEquals(R.drawable.icon, icon(manager, widget));

        // The second tap reverses the first: the setting turns off, SLService is stopped and the
        // icon goes back to icon2.
        shadowOf(manager).getViewFor(widget).findViewById(R.id.ImageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Tools.getStartUnlock(app));
        assertEquals(SLService.class.getName(), SensorLockTest.serviceOf(app, shadowOf(app).getNextStoppedService()));
        assertEquals(R.drawable.icon2, icon(manager, widget));
    }
}
