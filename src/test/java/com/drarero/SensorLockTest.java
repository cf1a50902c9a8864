/*
 * Tests the SensorLock preference activity and holds helpers that the other test classes reuse:
 * adding a proximity sensor, resolving a service Intent to its class name, and tapping a
 * preference row. With a sensor, opening the activity starts SLService, sends updateSetting and
 * shows the defaults; without one, it shows a warning whose negative button kills the process.
 * Changes made through the rows are checked in SharedPreferences, in a running SLService's fields,
 * in service starts and stops, and in the widget icon. WidgetShadow is installed so that widget
 * updates reach the created widget.
 */
package com.drarero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;

/** The settings screen, as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorLockWidgetTest.WidgetShadow.class)
public class SensorLockTest {

    /**
     * Both fields are set fresh in setUp for each test.
     */
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Returns the sensor so tests can address events to it. Every test here that expects the
     * settings screen adds one first; without a sensor the activity shows the warning dialog
     * instead.
     */
    static Sensor addProximitySensor(Application app) {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    /** The component that the package manager resolves a service Intent to. */
    static String serviceOf(Application app, Intent intent) {
        // Services are compared by class name: the Intent is resolved through the package manager
        // and the matching ServiceInfo name is read.
        return app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
    }

    private SensorLock open() {
        // setup() runs create, start, postCreate, resume and visible, so the preference list is
        // bound by the time it returns.
        return Robolectric.buildActivity(SensorLock.class).setup().get();
    }

    /** Clicks a preference's row, as a user taps it. */
    static void click(SensorLock activity, String key) {
        Preference preference = activity.findPreference(key);
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        // Scans the adapter for the row whose item is this exact Preference object; a key with no
        // visible row leaves nothing clicked.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        // Idling runs whatever the click posts, such as a dialog or a broadcast, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithServiceStartedAndDefaults() {
        addProximitySensor(app);
        SensorLock activity = open();
        // A further idle ensures the service start and the broadcast made during startup are
        // recorded before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SLService.class.getName(), serviceOf(app, shadowOf(app).getNextStartedService()));
        // The first recorded broadcast must be updateSetting. The expected fresh defaults are:
        // startup_unlock and only_light checked, unlock_time 500, screenon_time 5000, sensor_delay
        // 1, and no dialog because a sensor exists.
        assertEquals("com.drarero.updateSetting", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(((CheckBoxPreference) activity.findPreference("startup_unlock")).isChecked());
        assertEquals("500", ((ListPreference) activity.findPreference("unlock_time")).getValue());
        assertEquals("5000", ((ListPreference) activity.findPreference("screenon_time")).getValue());
        assertEquals("1", ((ListPreference) activity.findPreference("sensor_delay")).getValue());
        assertTrue(((CheckBoxPreference) activity.findPreference("only_light")).isChecked());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutSensorWarnsAndEndsProcess() {
        // No sensor is added, so opening the activity shows the warning dialog.
        open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.exist_sensor_titile), shadowOf(dialog).getTitle());
        assertEquals(app.getString(R.string.exist_sensor_summary), shadowOf(dialog).getMessage());

        // The negative button ends the app's own process; ShadowProcess records the kill, and the
        // JVM keeps running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void unlockCheckboxStoresAndStopsOrStartsService() {
        addProximitySensor(app);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // A widget is created first so the icon change caused by the checkbox has a view to land
        // on.
        int widget = shadowOf(manager).createWidget(SensorLockWidget.class, R.layout.appwidget_provider_layout);
        SensorLock activity = open();
        // Clears the start recorded while opening, so the later getNextStartedService returns only
        // the start caused by the second click.
        shadowOf(app).clearStartedServices();

        // The box starts checked, so the first click stores false, stops SLService and shows
        // icon2. The second click reverses all three.
        click(activity, "startup_unlock");
        assertFalse(prefs.getBoolean("startup_unlock", true));
        assertEquals(SLService.class.getName(), serviceOf(app, shadowOf(app).getNextStoppedService()));
        assertEquals(R.drawable.icon2, SensorLockWidgetTest.icon(manager, widget));

        click(activity, "startup_unlock");
        assertTrue(prefs.getBoolean("startup_unlock", false));
        assertEquals(SLService.class.getName(), serviceOf(app, shadowOf(app).getNextStartedService()));
        assertEquals(R.drawable.icon, SensorLockWidgetTest.icon(manager, widget));
    }

    @Test
    public void listsAndOnlyLightAreStoredAndReachRunningService() {
        addProximitySensor(app);
        // The service is created before the activity so that its fields can be checked to follow
        // each change.
        SLService service = Robolectric.buildService(SLService.class).create().get();
        SensorLock activity = open();

        // Each pair maps a preference key to the SLService field expected to hold the chosen
        // value, using the names the service declares.
        String[][] choices = {{"unlock_time", "ClickerEventTime"}, {"screenon_time", "screenOffTime"},
                {"sensor_delay", "sensor_delay"}};
        for (String[] choice : choices) {
            click(activity, choice[0]);
            // Picks the fourth entry, at index 3, in the list dialog. Both the stored preference
            // and the service field must then equal that entry's value string, whatever it is.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
            shadowOf(Looper.getMainLooper()).idle();
            String chosen = ((ListPreference) activity.findPreference(choice[0])).getEntryValues()[3].toString();
            assertEquals(chosen, prefs.getString(choice[0], null));
            // toString lets the field be compared with the stored string whatever the field's
            // type.
            assertEquals(chosen, SLServiceTest.field(service, choice[1]).toString());
        }

        // only_light starts checked, so one click stores false, and the service's field must turn
        // false as well.
        click(activity, "only_light");
        assertFalse(prefs.getBoolean("only_light", true));
        assertEquals(false, SLServiceTest.field(service, "only_light"));
    }

    @Test
    public void helpShowsUsage() {
        addProximitySensor(app);
        // The help row opens a dialog built from a custom view, and each of its four TextViews
        // must hold the matching string resource.
        click(open(), "help");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.usage_method_titile), text(dialog, R.id.TextView01));
        assertEquals(app.getString(R.string.usage_method_content), text(dialog, R.id.TextView02));
        assertEquals(app.getString(R.string.usage_considerations_titile), text(dialog, R.id.TextView03));
        assertEquals(app.getString(R.string.usage_considerations_content), text(dialog, R.id.TextView04));
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsMessage() {
        addProximitySensor(app);
        // The about dialog must show the app name as its title and the about text as its message.
        click(open(), "about");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_name), shadowOf(dialog).getTitle());
        assertEquals(app.getString(R.string.about_message), shadowOf(dialog).getMessage());
    }

    @Test
    public void checkboxValuesAreTrueOnlyForTrue() {
        // object2Boolean must give true for Boolean.TRUE and for the string "true", and give false
        // for Boolean.FALSE, for other strings such as "yes", and for null without throwing.
        assertTrue(Tools.object2Boolean(Boolean.TRUE));
        assertTrue(Tools.object2Boolean("true"));
        assertFalse(Tools.object2Boolean(Boolean.FALSE));
        assertFalse(Tools.object2Boolean("yes"));
        assertFalse(Tools.object2Boolean(null));
    }
}
