/*
 * Runs in the background and locks or wakes the phone when a whistle is heard. Each start command
 * launches a recorder thread and a detector thread that reads from it, with the service itself as
 * the detector's listener. Screen-on and screen-off receivers are registered in onCreate and
 * dropped in onDestroy. keyguardLock is shared between the whistle callback, the screen-off
 * receiver and onDestroy. The SERVICE_STATUS preference is written true on every start command and
 * false on destroy, and a start from the boot receiver reads it to decide whether to stop at once.
 */
package com.zalrebex.lockonwhistle;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public class DetectAndLockService extends Service implements
		OnSignalsDetectedListener {
	
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	ScheduledFuture beeperHandle;
    /**
     * Key in the default shared preferences, not the activity's private ones, so the boot-time
     * start can read it.
     */
    public static final String SERVICE_STATUS = "android.demo.musicg.com.service_status";
	
	static String toast_msg;
	private DevicePolicyManager deviceManger;
	private ActivityManager activityManager;
	private static final String TAG = "MyService";

	Thread t;
	private ComponentName compName;
	private boolean runService;
	private boolean calledOnLock;
    private boolean recordStatus = true;

	private RecorderThread recorderThread;
	private DetectorThread detectorThread;
	// disabled by a whistle that wakes the phone, enabled again when the screen goes off
	private KeyguardLock keyguardLock;
	

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

    private BroadcastReceiver lockReceiver;
    private BroadcastReceiver unlockReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		

		IntentFilter sonFilter = new IntentFilter(
				"android.intent.action.SCREEN_ON");
        unlockReceiver = new unlockStart();
		registerReceiver(unlockReceiver, sonFilter);

		// lock screen off receive
		IntentFilter lockFilter = new IntentFilter(
				"android.intent.action.SCREEN_OFF");
		// Runs lockStop's own handling first, then re-enables the keyguard that a whistle
		// disabled; keyguardLock stays null until the first whistle arrives with the screen off.
		lockReceiver = new lockStop() {
			@Override
			public void onReceive(Context context, Intent i) {
				super.onReceive(context, i);
				if (keyguardLock != null) {
					keyguardLock.reenableKeyguard();
				}
			}
		};
		registerReceiver(lockReceiver, lockFilter);

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		runService = true;
		calledOnLock = false;
		// get current status of lock service from the preferences
		if ((intent!= null) && intent.getBooleanExtra("autostartCall", false)) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			boolean service_status = sharedPref.getBoolean(SERVICE_STATUS, false);
			
			if (!service_status) {  // No work to be done, not running...
	            try {
	                // stopSelf leads to onDestroy, which unregisters the same receivers again;
	                // unregisterReceiver throws IllegalArgumentException for an unregistered
	                // receiver, and both try blocks catch it.
	                unregisterReceiver(unlockReceiver);
	                unregisterReceiver(lockReceiver);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
				stopSelf();
				runService = false;
			}

		}

		if (runService) {
			// onWhistleDetected needs these to check that admin is active and to call lockNow.
			deviceManger = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
			activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			compName = new ComponentName(this, MyAdmin.class);

			recorderThread = new RecorderThread();
			recorderThread.start();
			// start the audio level detection
			detectorThread = new DetectorThread(recorderThread);
			// The listener is set before start so the first detection already has a receiver.
			detectorThread.setOnSignalsDetectedListener(this);
			detectorThread.start();

			Log.d(TAG, "Run Service Successed");

		}

		else {
			Log.d(TAG, "Run Service Failed");
		}
	    // This runs on both branches, so the status is written true even when the service has just
	    // stopped itself.
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(SERVICE_STATUS, true);
	    editor.commit();

		// START_STICKY asks the system to recreate the service after it is killed; the new call
		// then gets a null intent.
		return START_STICKY;
	}

	final Runnable beeper = new Runnable() {
		public void run() {
			// Time to detect again
			if (!recordStatus){
				detectorThread.start();
				recorderThread.start();
				recordStatus = true;
			}
		}
	};


	// this event will be fired when a whistle is detected
	@Override
	public void onWhistleDetected() {
		// Whistles are ignored until the user has granted device admin, because lockNow needs it.
		boolean active = deviceManger.isAdminActive(compName);

		if(active) {
			final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			//check if phone screen is on
			boolean isScreenOn = pm.isScreenOn();
			if (!isScreenOn) {
				final KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
				// A single lock is kept so the screen-off receiver and onDestroy re-enable the
				// same one that was disabled here.
				if (keyguardLock == null) {
					keyguardLock = km.newKeyguardLock("MyKeyguardLock");
				}
				keyguardLock.disableKeyguard();
				// turn the phone on
				WakeLock mWakeLock = pm.newWakeLock( PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyWakeLock" );

				if (mWakeLock != null) {
					if (!mWakeLock.isHeld()) { // if wakelock is not held then acquire it, long enough to wake the screen
						// The 4000 ms timeout releases the lock automatically, and
						// ON_AFTER_RELEASE keeps the screen on briefly after that.
						mWakeLock.acquire(4000);

					}
				}
			} else {
				// lock device via device administration
				deviceManger.lockNow();
			}
			try {
				// wait for screen to lock so detectorThread won't get screen on and restart detection
				Thread.sleep(4000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// we have to unregister the receivers so they won't keep giving
		// warnings
		super.onDestroy();
		// Threads are stopped before the keyguard and preferences are restored.
		stopRecordindDetectingThread();
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
		}
		// calledOnLock is reset to false on every start command, so the status is cleared unless
		// something sets the flag in between.
		if (calledOnLock == false) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		    SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean(SERVICE_STATUS, false);
		    editor.commit();
		}
		try {
			unregisterReceiver(unlockReceiver);
			unregisterReceiver(lockReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}


		Log.d(TAG, "Service is destroyed");

	}

	public void recordAndDetectStartAtInterval () {
		// start the ASYNCHRONOUS recorder thread
		recorderThread.start();

		// start the ASYNCHRONOUS detector thread
		detectorThread.start();
        recordStatus = true;

	}
	/**
	 * Each thread is interrupted, then told to stop; the null checks cover a destroy before any
	 * start command created them.
	 */
	public void stopRecordindDetectingThread () {
		if (detectorThread != null) {
			detectorThread.interrupt();
			detectorThread.stopDetection();
		}
		if (recorderThread != null) {
			recorderThread.interrupt();
			recorderThread.stopRecording();
		}
		
	}

}
