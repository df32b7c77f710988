/*
 * Opens TestCamera through the settings screen's portrait and landscape test buttons and fires the
 * surface callbacks. It checks the requested orientation and the rotation taken from field 7 or 8.
 * It also checks that the preview starts, that pausing releases the camera, and that no camera
 * opens when only a back one exists.
 */
package com.meltatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TestCameraTest {

	/** Presses a test button on the settings screen and lets TestCamera's surface come up. */
	static ActivityController<TestCamera> press(int button) {
		ISeeYou_LiteActivity settings = ISeeYou_LiteActivityTest.start();
		settings.findViewById(button).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		ActivityController<TestCamera> controller = Robolectric.buildActivity(TestCamera.class, intent).setup();
		SurfaceView view = (SurfaceView) controller.get().findViewById(R.id.surfaceView1);
		// Firing surfaceCreated on each registered callback makes the activity open the camera and
		// start the preview, as when a real surface appears.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(view.getHolder());
		return controller;
	}

	@Test
	public void buttonsPreviewTheFrontCameraWithTheStoredRotation() throws Exception {
		ISeeYouService_LiteTest.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
		// Field 7 is 1 and field 8 is 3, so portrait turns 1 × 90 = 90 degrees and landscape 3 ×
		// 90 = 270.
		AppFiles.write("Settings", "0,5000,10000,10000,1,0,1,1,3,1");

		ActivityController<TestCamera> controller = press(R.id.btnPortraitTest);
		Camera camera = controller.get().camera;
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		assertTrue(shadowOf(camera).isPreviewing());
		controller.pause();
		// onPause releases the camera.
		assertTrue(shadowOf(camera).isReleased());

		controller = press(R.id.btnLandscapeTest);
		// The landscape button requests landscape, so openFrontCamera reads field 8.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
		assertEquals(270, shadowOf(controller.get().camera).getDisplayOrientation());
	}

	@Test
	public void noFrontCameraShowsNoPreview() {
		// Only a back camera exists, so openFrontCamera returns null and surfaceCreated returns
		// before any preview.
		ISeeYouService_LiteTest.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
		ActivityController<TestCamera> controller = press(R.id.btnPortraitTest);
		assertNull(controller.get().camera);
		// onPause skips the release when the camera is null.
		controller.pause();
	}
}
