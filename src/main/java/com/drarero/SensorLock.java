/*
 * Shows the settings screen built from the setting XML and keeps the background service in step
 * with it. Opening the screen starts the service and asks it to reload its settings. Each change
 * listener stores the new value itself, then broadcasts the update-setting action so SLService
 * rereads its settings through Tools. The startup switch also starts or stops the service and asks
 * the widget to redraw. Clicks on the about and help entries open dialogs, and a device without a
 * proximity sensor gets a dialog whose confirm button ends the process.
 */
package com.drarero;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

public class SensorLock extends PreferenceActivity {
    private static final String SLSERVICE = "com.drarero.SLService";
    /**
     * Explicit action plus package, the same form BootCompleted and the widget use to reach the
     * service.
     */
    Intent serviceIntent = new Intent(SLSERVICE).setPackage("com.drarero");
    Context context;
    CheckBoxPreference cbp;
    ListPreference lp;
    Preference use;
    Preference about;
    ListPreference screenon_time_lp;
    ListPreference sensor_delay_lp;
    CheckBoxPreference cbp_only_light;
	
    private static final String UPDATE_SETTING = "com.drarero.updateSetting";
    /**
     * Sent without a package; SLService has a receiver registered for this action while it runs.
     */
    Intent updateSetting = new Intent(UPDATE_SETTING);
    
   @Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,Preference preference) {
		 if (preference.getKey().equals("about")) {
			 new AlertDialog.Builder(this)
	            .setIcon(R.drawable.icon)
	            .setTitle(R.string.app_name)
	            .setMessage(R.string.about_message)
	            .setNegativeButton(R.string.confirm,new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                }
	            })
	            .show();

		}else if (preference.getKey().equals("help")) {
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.main, null); 
			new AlertDialog.Builder(this)
            .setIcon(R.drawable.icon)
            .setTitle(R.string.app_name)
            .setView(textEntryView)  
            .setNegativeButton(R.string.confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
            .show();
		}
		
		return true;
	}
	
   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
        // Starting an already running service does not create a second instance, so reopening the
        // screen only delivers another start request.
        startService(serviceIntent);
        sendBroadcast(updateSetting);
        addPreferencesFromResource(R.xml.setting);
        getListView().setCacheColorHint(Color.TRANSPARENT);
        DisplayMetrics dm = new DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        String textStr = "手机屏幕的分辨率为：" + dm.widthPixels +"*"+ dm.heightPixels; 
        System.out.println("------" + textStr);
        
        
        cbp = (CheckBoxPreference)findPreference("startup_unlock");
        cbp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			// Returning false stops the framework from storing the value. setChecked stores it
			// instead, after the service has been started or stopped. The widget-update broadcast
			// then makes SensorLockWidget redraw its icon from that stored flag.
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean b = Tools.object2Boolean(newValue);
				if(b){
					startService(serviceIntent);
				}else{
					stopService(serviceIntent);
				}
				cbp.setChecked(b);
				sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
                System.out.println("----cbp----->"+Tools.getStartUnlock(context));
				return false;
			}
        });
        
        
        lp = (ListPreference)findPreference("unlock_time");
        lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			// setValue stores the string before the broadcast goes out, so SLService reads the new
			// window length when it handles the broadcast. Returning false keeps the framework
			// from storing the value a second time.
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				lp.setValue(newValue.toString());
				sendBroadcast(updateSetting);
				
				return false;
			}
        });
        
        
        screenon_time_lp = (ListPreference)findPreference("screenon_time");
        screenon_time_lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			// Uses the same store-then-broadcast order as unlock_time, here for the delay before
			// the wake lock is let go.
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				screenon_time_lp.setValue(newValue.toString());
				sendBroadcast(updateSetting);
				
				return false;
			}
        });
        
        
        sensor_delay_lp = (ListPreference)findPreference("sensor_delay");
        sensor_delay_lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			// Uses the same store-then-broadcast order, here for the rate passed when the sensor
			// listener is registered.
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				sensor_delay_lp.setValue(newValue.toString());
				sendBroadcast(updateSetting);
				
				return false;
			}
        });
        
         
        cbp_only_light = (CheckBoxPreference)findPreference("only_light");
        cbp_only_light.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// object2Boolean turns anything other than the exact string true into false.
				boolean b = Tools.object2Boolean(newValue);
				cbp_only_light.setChecked(b);
				sendBroadcast(updateSetting);
                System.out.println("----cbp_only_light----->"+Tools.getOnlyLight(context));
				return false;
			}
        });
        
        // Checked after all listeners are in place; the process ends only when the dialog's button
        // is pressed.
        if(!Tools.isExistSensor(context)){
        	new AlertDialog.Builder(this).setTitle(R.string.exist_sensor_titile).setMessage(R.string.exist_sensor_summary).setNegativeButton(R.string.confirm,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	 android.os.Process.killProcess(android.os.Process.myPid());
                }
            }).show();
        }
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
