/*
 * On a received broadcast, starts SLService in this package, but only when a proximity sensor
 * exists and the startup-unlock setting is on.
 */
package com.drarero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleted extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if(Tools.isExistSensor(context) && Tools.getStartUnlock(context)){
			Intent i = new Intent("com.drarero.SLService").setPackage("com.drarero");
			context.startService(i);
		}
		
	}
}
