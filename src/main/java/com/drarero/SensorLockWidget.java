/*
 * Draws a one-button home-screen widget that shows and flips the startup-unlock setting. The
 * update action redraws the icon from the stored flag. The click action, which buildViews wires to
 * the button, inverts the flag, starts or stops SLService and shows the icon for the new state. In
 * both branches, icon means on and icon2 means off.
 */
package com.drarero;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class SensorLockWidget extends AppWidgetProvider {
	
	public static final String CLICK_UPDATE_ATCTION = "com.drarero.CLICK_UPDATE_ATCTION";
    private static final String SLSERVICE = "com.drarero.SLService";
	Intent serviceIntent = new Intent(SLSERVICE).setPackage("com.drarero");
	public static boolean iFlag = true;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class runs first, so the standard widget callbacks still happen before the
		// custom actions are handled.
		super.onReceive(context, intent);
		RemoteViews updateViews;
		String action = intent.getAction();
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) { 
			updateViews = buildViews(context);
			if(Tools.getStartUnlock(context)){
				updateViews.setImageViewResource(R.id.ImageButton, R.drawable.icon);
			}else{
				updateViews.setImageViewResource(R.id.ImageButton, R.drawable.icon2);
			}
			ComponentName thisWidget = new ComponentName(context, SensorLockWidget.class); 
			AppWidgetManager manager = AppWidgetManager.getInstance(context); 
			manager.updateAppWidget(thisWidget, updateViews);
		}
		
		if (action.equals(CLICK_UPDATE_ATCTION)) { 
			updateViews = buildViews(context);
			// The service is started or stopped before the flag is written, and the icon shows the
			// state after the flip.
			boolean b = Tools.getStartUnlock(context);
			if(b){
				updateViews.setImageViewResource(R.id.ImageButton, R.drawable.icon2);
				context.stopService(serviceIntent);
				Tools.setStartUnlock(context,false);
			}else{
				updateViews.setImageViewResource(R.id.ImageButton, R.drawable.icon);
				context.startService(serviceIntent);
				Tools.setStartUnlock(context,true);
				iFlag = true;
			}
			ComponentName thisWidget = new ComponentName(context, SensorLockWidget.class); 
			AppWidgetManager manager = AppWidgetManager.getInstance(context); 
			manager.updateAppWidget(thisWidget, updateViews);
		}
		
	}
  


	/**
	 * Each call builds fresh views and attaches the click broadcast again, because updateAppWidget
	 * replaces the whole widget layout with these views.
	 */
	public RemoteViews buildViews(Context context){ 
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider_layout); 
		Intent mIntent = new Intent(CLICK_UPDATE_ATCTION); 
		PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 0, mIntent, 0); 
		views.setOnClickPendingIntent(R.id.ImageButton, mPendingIntent); 
		return views;
	}
	    
	
}
