/*
 * Runs in the background to wake the device, and by default unlock it, when the proximity sensor
 * fires enough times within a short window. Screen-off and screen-on broadcasts drive doAction:
 * screen off starts sensor listening and screen on stops it. Screen on also lets go of the wake
 * lock, either at once or after a delay. Sensor events flip a flag, so only every second event is
 * counted. The first counted event starts a Timer window, and if the window ends with enough
 * counts, UNLOCK disables the keyguard and takes a wake lock that turns the screen on. Settings
 * come from Tools at creation and again on each update-setting broadcast.
 */
package com.drarero;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.Timer;
import java.util.TimerTask;

public class SLService extends Service{ 

	private SensorManager sm;
	private Sensor s;
	int ROUND_NUMBER = 100;
	/**
	 * Number of counted sensor events a window needs before it unlocks; this is fixed and is not a
	 * setting.
	 */
	private int ClickerNumber = 3;
	private int clickMount = 0;
	/**
	 * Window length in ms, measured from the first counted event; getAppSetting overwrites it.
	 */
	private long ClickerEventTime = 500;
	private Timer timer;
	private Timer screenTimer;
	private boolean isScreenLock;
	/**
	 * When true, an unlock only lights the screen: the keyguard is left as it is, and the wake
	 * lock is let go screenOffTime ms after the screen comes on.
	 */
	private boolean only_light = false;
	private long screenOffTime = 5000;
	private PowerManager.WakeLock wakeLock;
	private KeyguardManager.KeyguardLock keyguardLock;
	KeyguardManager km;
	/**
	 * Flipped on every sensor event; an event is counted only when this flag becomes true.
	 */
	private boolean iFlag = false;
	/**
	 * Passed unchanged as the rate argument of registerListener.
	 */
	private int sensor_delay = 1;
	private final int SCREEN_OFF = 1;
	private final int SCREEN_ON = 2;
	private final int UNLOCK = 3;
	private final int REGISTER_RECEIVE = 4;
	private final int UNREGISTER_RECEIVE = 5;
	private Context mContext;
	
	/**
	 * Receives codes from the broadcast receivers, the lifecycle callbacks and the window task,
	 * which runs UNLOCK on the Timer thread.
	 */
	public void doAction(int event) {
		switch(event){
			// Re-enabling the keyguard clears keyguardLock, so a later unlock makes a fresh one.
			// In light-only mode, any delayed release is cancelled and the wake lock is let go at
			// once.
			case SCREEN_OFF:
				acquireSensor();
				releaseKeyguardLock();
				if(only_light){
					RebuildTimer();
					releaseWakeLock();
				}
				break;
			// Stopping the sensor here means events are counted only while the screen is off. In
			// light-only mode the screen stays lit for screenOffTime ms (5000 by default) through
			// a delayed release; otherwise the wake lock is released at once.
			case SCREEN_ON:
				releaseSensor();
				if(only_light){
					RebuildTimer();
					releaseWakeLockTask();
				}else{
					releaseWakeLock();
				}
				break;
			case UNLOCK:
				acquireKeyguardLock();
				acquireWakeLock();
				break;
			case REGISTER_RECEIVE:
				registerAllBroadcast();
				break;
			case UNREGISTER_RECEIVE:
				unRegisterAllBroadcast();
				break;
		}
		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before anything can call releaseWakeLockTask, which schedules on this timer
		// without a null check.
		screenTimer = new Timer();
		mContext = getBaseContext();
		getAppSetting(mContext);
		doAction(REGISTER_RECEIVE);
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		doAction(UNREGISTER_RECEIVE);
		// Give back what an unlock or a pending release still holds.
		if(timer != null){
			timer.cancel();
		}
		screenTimer.cancel();
		releaseSensor();
		releaseKeyguardLock();
		releaseWakeLock();
	}

	/**
	 * 声明、注册所有广播接收者
	 */
	public void registerAllBroadcast(){	
		IntentFilter if1 = new IntentFilter(Intent.ACTION_SCREEN_ON);   
		IntentFilter if2 = new IntentFilter(Intent.ACTION_SCREEN_OFF); 
		IntentFilter if3 = new IntentFilter("com.drarero.updateSetting"); 
		registerReceiver(screenon, if1);
		registerReceiver(screenoff, if2);
		registerReceiver(updateSetting, if3);
	}
	
	/**
	 * 删除所有广播接收者
	 */
	public void unRegisterAllBroadcast(){	
		unregisterReceiver(screenon);
		unregisterReceiver(screenoff);
		unregisterReceiver(updateSetting);
	}
	
	
	/**
	 * 开启屏幕锁失效
	 */
	public void acquireKeyguardLock(){
		// In light-only mode nothing changes. Otherwise one keyguard lock is made per unlock, and
		// it disables the keyguard only if the keyguard is showing; isScreenLock records which of
		// the two happened.
		if(!only_light){
			if(keyguardLock == null){
				KeyguardManager km = ((KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE));
				keyguardLock = km.newKeyguardLock(getClass().getCanonicalName());
				if(km.inKeyguardRestrictedInputMode()){
					keyguardLock.disableKeyguard();
					isScreenLock = true;
				}else{
					isScreenLock = false;
				}
			}
		}
		
	}
	
	
	
	/**
	 * 恢复屏幕锁功能
	 */
	public void releaseKeyguardLock(){
		// Clearing the field after re-enabling lets acquireKeyguardLock's null check build a new
		// lock on the next unlock.
		if(keyguardLock != null){
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
			isScreenLock = false;
		}
	}
	
	
	  
    
	 /**
     * 申请设备电源锁
     */
    public void acquireWakeLock() {  
        // A second UNLOCK while a lock exists does nothing. ACQUIRE_CAUSES_WAKEUP turns the screen
        // on when the lock is acquired. Outside light-only mode, ON_AFTER_RELEASE is added so that
        // releasing the lock does not turn the screen straight off.
        if (wakeLock == null) {   
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if(only_light){
            	wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getCanonicalName());  
            }else{
            	wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP |PowerManager.ON_AFTER_RELEASE , getClass().getCanonicalName());  
            }
            wakeLock.acquire();   
        }  
    }  
  
    /**
     * 释放设备电源锁
     */
    public void releaseWakeLock() {   
        // Only a held lock is released and cleared, which lets acquireWakeLock build a new one.
        if (wakeLock != null && wakeLock.isHeld()) {
        	wakeLock.release();   
            wakeLock = null;    
            System.out.println("releaseWakeLock");
        }  
    }
    
    
    public void releaseWakeLockTask() {   
    		System.out.println("00000000");
    		TimerTask screenTimerTask = new TimerTask() {
            public void run() {
            	System.out.println("releaseWakeLockTask:releaseWakeLock");
            	releaseWakeLock();
            } 
    		}; 
    		// Runs on screenTimer's thread after screenOffTime ms. Callers rebuild the timer
    		// first, so an earlier pending release is dropped and only the latest one counts.
    		screenTimer.schedule(screenTimerTask, screenOffTime); 
    }
	
	
	/**
	 * 开启接近传感器监测
	 */
	public void acquireSensor(){
		// The manager and the sensor are looked up once and then cached across screen-off events.
		if(sm == null){
			sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		}
		if(s == null){
			s = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		}
		sm.registerListener(sel, s, sensor_delay);
	}
	
	
	
	/**
	 * 停止接近传感器监测
	 */
	public void releaseSensor(){
		// Does nothing until acquireSensor has run at least once.
		if(sm != null && s!= null){
			sm.unregisterListener(sel, s);
		}
	}
	
	
	/**
	 * 接收亮屏广播
	 */
	BroadcastReceiver screenon= new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            doAction(SCREEN_ON);
        }   
    } ;
    
    
	/**
	 * 接收锁屏广播
	 */
	BroadcastReceiver screenoff= new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            doAction(SCREEN_OFF);
        }   
    } ;
    
	/**
	 * 统计传感器触发次数，在限定时间内达到次数则解锁
	 * 
	 */
	public void mouseClicked(){
		// Example with the defaults: counted events at 0, 200 and 400 ms bring clickMount to 3
		// before the 500 ms task runs, so it unlocks. Only two counted events in the window just
		// reset the count.
		if(clickMount == 0){
			// The last window's task has run, so its thread can end.
			if(timer != null){
				timer.cancel();
			}
			timer = new Timer();
			class myTimeTask extends TimerTask{
				public void run(){
					// Sensor events change the count on the main thread.
					synchronized(SLService.this){
						if(clickMount >= ClickerNumber ){
							System.out.println("--------->open");
							doAction(UNLOCK);
						}
						// Setting iFlag to true means the next sensor event flips it to false and
						// goes uncounted.
						clickMount = 0;
	                    iFlag = true;
					}
				}
			}
			timer.schedule(new myTimeTask(), ClickerEventTime);	
		}
		clickMount++;
		System.out.println("--------->sensor_delay :" + sensor_delay);
		
	}
	
	public void change(){
			iFlag = !iFlag;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}



	/**
	 * A cancelled Timer cannot accept new tasks, so dropping a pending release has to be followed
	 * by making a new Timer.
	 */
	public void RebuildTimer(){
		if(screenTimer != null){
			screenTimer.cancel();
			screenTimer.purge();
			screenTimer = null;
			screenTimer = new Timer();
		}
	}
	
	
	SensorEventListener sel = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
        	// Holding the service lock keeps the flip and the count from interleaving with the
        	// window task. The first event flips iFlag to true and is counted; the next one flips
        	// it back and is skipped.
        	synchronized(SLService.this){
                change();
                if(iFlag){
                    mouseClicked();
                }
        	}
        }
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	};
	
	BroadcastReceiver updateSetting = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {
        	getAppSetting(context);
        	
        }
	};
	
	/**
	 * Called at creation and on each update-setting broadcast. New values take effect from the
	 * next window, the next screen-on or the next sensor registration.
	 */
	public void getAppSetting(Context context){
		ClickerEventTime = Tools.getUnlockTime(context);
    	only_light = Tools.getOnlyLight(context);
    	screenOffTime = Tools.getScreenOnTime(context);
    	sensor_delay = Tools.getSensorDelay(context);
	}
}
