/*
 * Runs the detect-and-lock service under Robolectric with a fake microphone that plays a steady
 * tone, then checks what the phone does: lock, wake lock, keyguard, or nothing. Detection runs on
 * RecorderThread and DetectorThread, off the main thread, so tests poll in real time with waitFor
 * instead of asserting at once. Each test starts the service through startService, which keeps the
 * controller, and the @After step destroys it and waits for both threads to die so they do not
 * carry over into the next test.
 */
package com.zalrebex.lockonwhistle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class DetectAndLockServiceTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
	private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private ServiceController<DetectAndLockService> controller;

	// the microphone hears a steady sine tone of the given frequency
	private static void microphoneHears(final double frequency) {
		// The sample counter lives in the source, not in the call, so each read carries on the
		// same wave with no jump between frames.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			long sample;

			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				// Writes 16-bit little-endian samples at amplitude 8000, and the i + 1 bound skips
				// a trailing odd byte; at 2000 Hz one cycle is about 22 samples, so a 1024-sample
				// frame holds about 46 cycles.
				for (int i = offsetInBytes; i + 1 < offsetInBytes + sizeInBytes; i += 2) {
					short value = (short) (8000 * Math.sin(2 * Math.PI * frequency * sample++ / RecorderThread.SAMPLE_RATE));
					audioData[i] = (byte) value;
					audioData[i + 1] = (byte) (value >> 8);
				}
				// Reporting the full size keeps RecorderThread's short-read check from ending the
				// recording.
				return sizeInBytes;
			}
		});
	}

	private void startService(Intent intent) {
		controller = Robolectric.buildService(DetectAndLockService.class, intent).create().startCommand(0, 1);
	}

	// the admin is active and the microphone hears the tone while the service runs
	private void startWithAdminHearing(double frequency, Intent intent) {
		// Without an active admin the service must do nothing, as humOrMissingAdminDoesNothing
		// checks.
		shadowOf(dpm).setActiveAdmin(new ComponentName(app, MyAdmin.class));
		microphoneHears(frequency);
		startService(intent);
	}

	/**
	 * Polls every 20 ms until the deadline, then checks once more, so a condition that turns true
	 * right at the end still counts.
	 */
	private static boolean waitFor(long millis, java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}

	/**
	 * Matches any thread of the two types, including threads left by an earlier test in the same
	 * JVM.
	 */
	private static boolean detectionThreadsAlive() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ((thread instanceof RecorderThread || thread instanceof DetectorThread) && thread.isAlive()) {
				return true;
			}
		}
		return false;
	}

	@After
	public void stopService() throws InterruptedException {
		if (controller != null) {
			controller.destroy();
		}
		// The result is ignored; this only gives up to 6 seconds for the threads to end.
		waitFor(6000, () -> !detectionThreadsAlive());
	}

	@Test
	public void whistleWithScreenOnLocksThePhone() throws InterruptedException {
		startWithAdminHearing(2000, null);
		// 5 seconds leaves room for three whistle frames in a row and the lock call.
		assertTrue(waitFor(5000, keyguard::isKeyguardLocked));
	}

	@Test
	public void whistleWithScreenOffDisablesKeyguardAndWakesScreen() throws InterruptedException {
		PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		shadowOf(power).setIsScreenOn(false);
		startWithAdminHearing(2000, null);
		assertTrue(waitFor(5000, () -> ShadowPowerManager.getLatestWakeLock() != null
				&& ShadowPowerManager.getLatestWakeLock().isHeld()));
		// With the screen off the service turns the keyguard off and wakes the screen instead of
		// locking.
		assertFalse(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
		assertFalse(keyguard.isKeyguardLocked());

		// the wake lock ends by itself, and the keyguard is back once the screen goes off again
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		// The main looper only runs delayed work when the test advances it, so this is what lets
		// the wake lock's timed release happen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(wakeLock.isHeld());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The broadcast reaches its receiver only when the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(keyguard.newKeyguardLock("test")).isEnabled());
	}

	@Test
	public void humOrMissingAdminDoesNothing() throws InterruptedException {
		// A 300 Hz hum must not count as a whistle.
		startWithAdminHearing(300, null);
		assertFalse(waitFor(1500, keyguard::isKeyguardLocked));
		// The first service must be gone before the second run, or its threads could lock the
		// phone.
		controller.destroy();

		dpm.removeActiveAdmin(new ComponentName(app, MyAdmin.class));
		microphoneHears(2000);
		startService(null);
		assertFalse(waitFor(1500, keyguard::isKeyguardLocked));
		// No wake lock either, so the screen-off path was not taken.
		assertNull(ShadowPowerManager.getLatestWakeLock());
	}

	@Test
	public void stoppingStopsBothThreadsAndClearsStatus() throws InterruptedException {
		startService(null);
		// The threads are checked right after the start command, with no wait.
		assertTrue(detectionThreadsAlive());
		assertTrue(prefs.getBoolean(DetectAndLockService.SERVICE_STATUS, false));
		controller.destroy();
		// Clearing the controller keeps @After from destroying the service a second time.
		controller = null;
		assertTrue(waitFor(2000, () -> !detectionThreadsAlive()));
		// The default is true, so false here means the service wrote false.
		assertFalse(prefs.getBoolean(DetectAndLockService.SERVICE_STATUS, true));
	}

	@Test
	public void bootStartsServiceThatRunsOnlyWhereItWasLeftOn() throws InterruptedException {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The boot receiver starts the service with the autostartCall flag set.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DetectAndLockService.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("autostartCall", false));

		startService(started);
		// The service was not left on, so it stops itself and starts no threads.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertFalse(detectionThreadsAlive());
		controller.destroy();

		prefs.edit().putBoolean(DetectAndLockService.SERVICE_STATUS, true).commit();
		// The same boot intent, now with the status saved as on.
		startWithAdminHearing(2000, started);
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());
		assertTrue(waitFor(5000, keyguard::isKeyguardLocked));
	}
}
