/*
 * On receiving a broadcast, starts DetectAndLockService with the autostartCall extra, so the
 * service checks its saved status and stops itself if detection was off.
 */
package com.zalrebex.lockonwhistle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class autostart extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent i) {
		Intent intent = new Intent(context, DetectAndLockService.class);
		intent.putExtra("autostartCall", true);
		context.startService(intent);

		Log.i("Autostart", "started");
	}
}
