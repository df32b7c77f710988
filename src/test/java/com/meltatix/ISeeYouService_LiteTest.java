/*
 * Drives the service under Robolectric with a shadow front camera and a seeded settings file.
 * Advancing the main looper fires the posted poll and scan ticks. The tests check the wake lock,
 * the camera and the notification icon as a face is seen and then lost. They also cover an
 * exception app coming to the front, a missing front camera, screen off and on, destruction, and
 * the boot broadcast.
 */
package com.meltatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.PowerManager;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ISeeYouService_LiteTest {
	Context context = AppFiles.context();

	@Before
	public void frontCameraAndSettings() throws Exception {
		// Camera id 0 is registered as front-facing, so openFrontCamera opens it.
		addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
		// scan and polling every second, 3 s screen timeout, notifications on, portrait at 90 degrees
		AppFiles.write("Settings", "0,1000,1000,3000,1,0,0,1,2,1");
	}

	static void addCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(0, info);
	}

	/** Starts the service as the settings screen's box does. */
	ISeeYouService_Lite startFromSettingsScreen() {
		// Checking the box makes the activity call startService; create() then runs onCreate. The
		// lock is held right after start, so the shadow reports the screen on and onScreenState
		// starts both ticks at once.
		ISeeYou_LiteActivity activity = ISeeYou_LiteActivityTest.start();
		activity.btnStartService.setChecked(true);
		Intent intent = shadowOf(activity).getNextStartedService();
		return Robolectric.buildService(ISeeYouService_Lite.class, intent).create().get();
	}

	static boolean lockHeld() {
		// The latest lock is the one the service made in onCreate.
		return ShadowPowerManager.getLatestWakeLock().isHeld();
	}

	int icon() {
		// Id 1 is the id showState posts under, and 0 stands for no notification, as after
		// onDestroy cancels it.
		Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		return notification == null ? 0 : notification.icon;
	}

	static void face(Camera camera) {
		// Calls the listener the service gave the camera with one face, which sets lastSeen to the
		// current uptime.
		Camera.FaceDetectionListener listener = ReflectionHelpers.getField(camera, "mFaceListener");
		listener.onFaceDetection(new Camera.Face[] {new Camera.Face()}, camera);
	}

	static void wait(int ms) {
		// Runs every main-looper task due within ms of virtual time, so postDelayed ticks fire
		// without real waiting.
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	@Test
	public void lockFollowsTheFaces() {
		ISeeYouService_Lite service = startFromSettingsScreen();
		assertEquals(90, shadowOf(service.camera).getDisplayOrientation());
		assertTrue(lockHeld());
		// Field 9 is "1", so the bright level is combined with ON_AFTER_RELEASE.
		assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
				(int) ReflectionHelpers.getField(ShadowPowerManager.getLatestWakeLock(), "mFlags"));
		// Ticks run every 1000 ms against a 3000 ms timeout. The face at t=2000 keeps the lock at
		// t=4000, since 4000-2000 < 3000. At t=5000 the difference is 3000, which is not below
		// 3000, so the lock drops and the icon turns closed.
		wait(2000);
		face(service.camera);
		wait(2000);
		assertTrue(lockHeld());
		assertEquals(R.drawable.ic_stat_eye, icon());
		wait(2000);
		assertFalse(lockHeld());
		assertEquals(R.drawable.ic_stat_ceye, icon());
	}

	@Test
	public void exceptionInFrontPausesTheService() throws Exception {
		// Written before start because the service reads exceptions only in onCreate.
		AppFiles.write("Exceptions", "com.game\n");
		ISeeYouService_Lite service = startFromSettingsScreen();
		Camera camera = service.camera;
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.game", "com.game.Main");
		// The poll tick was posted before the scan tick, so at t=1000 the poll pauses first and
		// the scan sees no camera and leaves the blind icon.
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		wait(1000);
		assertTrue(shadowOf(camera).isReleased());
		assertNull(service.camera);
		assertFalse(lockHeld());
		assertEquals(R.drawable.ic_stat_blind, icon());

		// With no task in front and no camera, the next poll calls watchFaces and reopens the
		// camera.
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		wait(1000);
		assertNotNull(service.camera);
	}

	@Test
	public void noFrontCameraLeavesItPaused() {
		// Without a front camera each poll retries and gets null, and scan ticks skip setLock
		// while the camera is null, so the lock is never taken.
		ShadowCamera.clearCameraInfo();
		ISeeYouService_Lite service = startFromSettingsScreen();
		wait(5000);
		assertNull(service.camera);
		assertFalse(lockHeld());
	}

	@Test
	public void screenOffAndDestroyLetGo() {
		ISeeYouService_Lite service = startFromSettingsScreen();
		Camera camera = service.camera;
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Delivers the broadcast; onScreenState removes both ticks before pausing, so five seconds
		// later nothing has reopened the camera.
		wait(0);
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(lockHeld());
		wait(5000);
		assertNull(service.camera);

		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Screen on resets lastSeen and runs both ticks at once, reopening the camera and taking
		// the lock.
		wait(0);
		assertTrue(lockHeld());
		camera = service.camera;
		// onDestroy unregisters the receiver first, so the SCREEN_ON sent afterwards restarts
		// nothing.
		service.onDestroy();
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(lockHeld());
		assertEquals(0, icon());
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		wait(5000);
		assertNull(service.camera);
		assertFalse(lockHeld());
	}

	@Test
	public void bootStartsTheServiceWhenFieldZeroIsOne() throws Exception {
		// Field 0 in the @Before settings is "0", so BootReceiver starts nothing; it reads the
		// file again on each broadcast, so the rewrite below takes effect.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		wait(0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		AppFiles.write("Settings", "1,1000,1000,3000,1,0,0,1,2,1");
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		wait(0);
		assertEquals(ISeeYouService_Lite.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}
}
