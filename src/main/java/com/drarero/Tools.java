/*
 * Reads and writes the app's settings in the default SharedPreferences, under the same keys the
 * settings screen uses, and checks whether a proximity sensor exists. The list settings are stored
 * as strings and parsed into numbers on each read. Each getter returns its default when the key
 * has never been set.
 */
package com.drarero;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

public class Tools {

	private static final String STARTUP_UNLOCK = "startup_unlock";
	private static final boolean STARTUP_UNLOCK_DEFULT = true;
	public static boolean getStartUnlock(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(STARTUP_UNLOCK, STARTUP_UNLOCK_DEFULT);
	}
	
	public static void setStartUnlock(Context context, boolean b){
		// commit writes synchronously, so a read or service start that follows sees the new value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(STARTUP_UNLOCK, b).commit();
	}
	
	private static final String UNLOCK_TIME = "unlock_time";
	private static final String UNLOCK_TIME_DEFULT = "500";
	public static long getUnlockTime(Context context){
		// A stored value that is not a whole number makes parseLong throw NumberFormatException;
		// the default 500 gives a 500 ms window.
		String unlockTimeStr = PreferenceManager.getDefaultSharedPreferences(context).getString(UNLOCK_TIME, UNLOCK_TIME_DEFULT);
		return Long.parseLong(unlockTimeStr);
	}
	
	private static final String SCREENON_TIME = "screenon_time";
	private static final String SCREENON_TIME_DEFULT = "5000";
	public static long getScreenOnTime(Context context){
		String screenOnTimeStr = PreferenceManager.getDefaultSharedPreferences(context).getString(SCREENON_TIME, SCREENON_TIME_DEFULT);
		return Long.parseLong(screenOnTimeStr);
	}
	
	/**
	 * True when the system reports a default proximity sensor; both BootCompleted and the settings
	 * screen use this check.
	 */
	public static boolean isExistSensor(Context context){
		Sensor s;
		SensorManager sm = (SensorManager) context.getSystemService(context.SENSOR_SERVICE);
		s = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		return s != null;
	}
	
	/**
	 * Only the exact strings true and false are recognised; null and every other value give false.
	 */
	public static boolean object2Boolean(Object c){
		boolean iFlag = false;
		if(c == null) return false;
		if(c.toString().equals("true")){
			iFlag = true;
		}else if(c.toString().equals("false")){
			iFlag = false;
		}
		return iFlag;
	}
	
	
	private static final String ONLY_LIGHT = "only_light";
	private static final boolean ONLY_LIGHT_DEFULT = true;
	public static boolean getOnlyLight(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ONLY_LIGHT, ONLY_LIGHT_DEFULT);
	}
	
	
	private static final String SENSOR_DELAY = "sensor_delay";
	private static final String SENSOR_DELAY_DEFULT = "1";
	/**
	 * A stored value that is not a whole number makes parseInt throw NumberFormatException.
	 */
	public static int getSensorDelay(Context context){
		String sensor_delayStr = PreferenceManager.getDefaultSharedPreferences(context).getString(SENSOR_DELAY, SENSOR_DELAY_DEFULT);
		return Integer.parseInt(sensor_delayStr);
	}
	
}
