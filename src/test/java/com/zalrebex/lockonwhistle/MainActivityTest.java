/*
 * Tests MainActivity's switch, radio buttons, menu and saved settings under Robolectric. The flags
 * in VariableClass are static and outlive each activity, so they are reset before every test. The
 * open helper seeds the preferences file that activity.getPreferences reads for MainActivity, then
 * runs the activity up to resumed. Service starts and stops are checked through the application's
 * shadow queues, where serviceIntent picks out the detect-and-lock service.
 */
package com.zalrebex.lockonwhistle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ToggleButton toggle;
	private RadioButton none;
	private RadioButton whistle;

	@Before
	public void resetGlobals() {
		VariableClass.set_detection_running(false);
		VariableClass.set_radio_status(0);
		VariableClass.set_lock_enable_status(false);
	}

	// opens the screen with the settings that an earlier pause saved
	private void open(boolean lockEnabled, int radioStatus) {
		// Writes the same file the activity reads back on resume, as if a pause had saved it.
		app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
				.putBoolean(MainActivity.LOCK_ENABLE_STATUS, lockEnabled)
				.putInt(MainActivity.RADIO_STATUS, radioStatus).commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		toggle = activity.findViewById(R.id.toggleButton1);
		none = activity.findViewById(R.id.radioNone);
		whistle = activity.findViewById(R.id.radioWhistle);
	}

	/**
	 * Returns false for an empty queue, where the shadow gives null.
	 */
	private boolean serviceIntent(Intent intent) {
		return intent != null && intent.getComponent().getClassName().equals(DetectAndLockService.class.getName());
	}

	@Test
	public void opensWithoutTitleAndQuitCloses() {
		open(false, 0);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertFalse(toggle.isChecked());
		assertTrue(none.isChecked());
		assertEquals("Whistle", whistle.getText().toString());
		assertTrue(activity.findViewById(R.id.detectionOptions) instanceof TextView);
		// The whistle-and-clap option and the banner space must still be on screen.
		assertTrue(activity.findViewById(R.id.radioWhistleClap).isShown());
		assertTrue(activity.findViewById(R.id.adView).isShown());

		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Quit", menu.getItem(0).getTitle().toString());
		activity.onOptionsItemSelected(menu.getItem(0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void toggleOnAsksForAdminThenRefusedTurnsBackOffAndGrantedStartsService() {
		// Radio status 1 is the whistle option, as the pause test shows.
		open(false, 1);
		// Turning the switch on asks for device admin before anything starts.
		toggle.performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		assertEquals(new ComponentName(activity, MyAdmin.class),
				request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertTrue(whistle.isEnabled());
		// The options stay enabled and white while the request is pending.
		assertEquals(Color.WHITE, whistle.getCurrentTextColor());

		// A refused request turns the switch, the global flag and the saved setting back off, and
		// starts no service.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertFalse(toggle.isChecked());
		assertFalse(VariableClass.get_lock_enable_status());
		assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean(MainActivity.LOCK_ENABLE_STATUS, true));
		assertNull(shadowApp.getNextStartedService());

		toggle.performClick();
		request = shadowOf(activity).getNextStartedActivityForResult();
		// Granting the request starts the service and keeps the switch on.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(serviceIntent(shadowApp.getNextStartedService()));
		assertTrue(toggle.isChecked());
	}

	@Test
	public void toggleOffRemovesAdminGreysOptionsAndStopsService() {
		open(true, 1);
		ComponentName admin = new ComponentName(activity, MyAdmin.class);
		DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(dpm).setActiveAdmin(admin);
		assertTrue(whistle.isEnabled());

		// Turning the switch off removes the admin, greys the options to dark grey 169,169,169,
		// and stops the service.
		toggle.performClick();
		assertFalse(dpm.isAdminActive(admin));
		assertFalse(whistle.isEnabled());
		assertFalse(none.isEnabled());
		assertEquals(Color.rgb(169, 169, 169), whistle.getCurrentTextColor());
		assertTrue(serviceIntent(shadowApp.getNextStoppedService()));
	}

	@Test
	public void noneStopsAndWhistleStartsServiceOnce() {
		open(true, 0);
		whistle.performClick();
		assertTrue(serviceIntent(shadowApp.getNextStartedService()));
		assertTrue(VariableClass.get_detection_running());

		none.performClick();
		assertTrue(serviceIntent(shadowApp.getNextStoppedService()));
		assertFalse(VariableClass.get_detection_running());

		// With the flag already set, choosing whistle again must not start a second service.
		VariableClass.set_detection_running(true);
		whistle.performClick();
		assertNull(shadowApp.getNextStartedService());
	}

	@Test
	public void pauseSavesAndResumeRestoresWithoutStartingService() {
		open(true, 0);
		whistle.performClick();
		// Clears starts from the first activity so the null checks below only see the second one.
		shadowApp.clearStartedServices();
		controller.pause();
		assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt(MainActivity.RADIO_STATUS, 0));

		// The second activity reads what the pause saved: the switch and whistle are restored and
		// the flag is set, yet no service is started or stopped.
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(((ToggleButton) second.findViewById(R.id.toggleButton1)).isChecked());
		assertTrue(((RadioButton) second.findViewById(R.id.radioWhistle)).isChecked());
		assertTrue(VariableClass.get_detection_running());
		assertNull(shadowApp.getNextStartedService());
		assertNull(shadowApp.getNextStoppedService());
	}
}
