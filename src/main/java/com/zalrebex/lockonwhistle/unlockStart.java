/*
 * Screen-on receiver registered by DetectAndLockService; it builds an Intent for the service
 * tagged onUnLockCall and writes a log line.
 */
package com.zalrebex.lockonwhistle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class unlockStart extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent i) {
		Intent intent = new Intent(context, DetectAndLockService.class);
        intent.putExtra("onUnLockCall", true);
		Log.i("Autostart", "started");
	}
}
