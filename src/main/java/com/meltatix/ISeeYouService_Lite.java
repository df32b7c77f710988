package com.meltatix;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the screen on while the front camera sees a face. Reads the ten fields of "Settings" (see
 * ISeeYou_LiteActivity) and the package names of "Exceptions", during which it pauses.
 */
public class ISeeYouService_Lite extends Service implements MyHandlerInterface {
	String[] settings;
	List<String> exceptions;
	ScreenEventHandler screenEventHandler = new ScreenEventHandler();
	Handler handler = new Handler();
	Camera camera;
	PowerManager.WakeLock wakeLock;
	long lastSeen;

	BroadcastReceiver screenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			screenEventHandler.myEventFired(intent.getAction());
		}
	};

	/** Every scan rate: holds the lock while keep on is set or a face was seen within the timeout. */
	Runnable scanTick = new Runnable() {

		@Override
		public void run() {
			long timeout = settings[6].equals("1") ? Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT, 15000) : Long.valueOf(settings[3]);
			boolean seen = SystemClock.uptimeMillis() - lastSeen < timeout;
			if (camera != null) {
				setLock(settings[5].equals("1") || seen);
				showState(seen ? R.drawable.ic_stat_eye : R.drawable.ic_stat_ceye, seen ? "Face seen" : "No face");
			}
			handler.postDelayed(this, Long.valueOf(settings[1]));
		}
	};

	/** Every polling rate: pauses while an exception is in front, and watches again after it. */
	Runnable pollTick = new Runnable() {

		@Override
		public void run() {
			List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1);
			if (!tasks.isEmpty() && exceptions.contains(tasks.get(0).topActivity.getPackageName()))
				pause();
			else if (camera == null)
				watchFaces();
			handler.postDelayed(this, Long.valueOf(settings[2]));
		}
	};

	Camera.FaceDetectionListener faceListener = new Camera.FaceDetectionListener() {

		@Override
		public void onFaceDetection(Camera.Face[] faces, Camera c) {
			if (faces.length > 0)
				lastSeen = SystemClock.uptimeMillis();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		settings = readSettings(this);
		exceptions = readLines(this, "Exceptions");
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		int level = settings[9].equals("1") ? PowerManager.SCREEN_BRIGHT_WAKE_LOCK : PowerManager.SCREEN_DIM_WAKE_LOCK;
		wakeLock = pm.newWakeLock(level | PowerManager.ON_AFTER_RELEASE, "ISeeYouService_Lite");
		wakeLock.setReferenceCounted(false);
		screenEventHandler.setHandlerListener(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, filter);
		if (pm.isScreenOn())
			onScreenState(Intent.ACTION_SCREEN_ON);
	}

	@Override
	public void onScreenState(String Screenstate) {
		handler.removeCallbacks(scanTick);
		handler.removeCallbacks(pollTick);
		pause();
		if (Intent.ACTION_SCREEN_ON.equals(Screenstate)) {
			lastSeen = SystemClock.uptimeMillis();
			pollTick.run();
			scanTick.run();
		}
	}

	/** Opens the front camera and starts the device's face detection; leaves the service paused without one. */
	void watchFaces() {
		boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		camera = openFrontCamera(settings, portrait);
		if (camera == null)
			return;
		try {
			camera.setPreviewTexture(new SurfaceTexture(0));
			camera.setFaceDetectionListener(faceListener);
			camera.startPreview();
			camera.startFaceDetection();
		} catch (Exception e) {
			e.printStackTrace();
			pause();
		}
	}

	/** Closes the camera and releases the lock. */
	void pause() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
		setLock(false);
		showState(R.drawable.ic_stat_blind, "Paused");
	}

	void setLock(boolean hold) {
		if (hold)
			wakeLock.acquire();
		else
			wakeLock.release();
	}

	void showState(int icon, String text) {
		if (!settings[4].equals("1"))
			return;
		RemoteViews view = new RemoteViews(getPackageName(), R.layout.contentlayout);
		view.setImageViewResource(R.id.image, icon);
		view.setTextViewText(R.id.text, text);
		Notification notification = new Notification.Builder(this).setSmallIcon(icon).setContent(view)
				.setOngoing(true).getNotification();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, notification);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(screenReceiver);
		onScreenState(Intent.ACTION_SCREEN_OFF);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Opens the first front camera turned by the degrees stored for the orientation (field 7
	 * portrait, 8 landscape; position x 90), or returns null when there is none or it fails to open.
	 */
	static Camera openFrontCamera(String[] settings, boolean portrait) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				try {
					Camera front = Camera.open(i);
					front.setDisplayOrientation(Integer.valueOf(settings[portrait ? 7 : 8]) * 90);
					return front;
				} catch (RuntimeException e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		return null;
	}

	/** The fields of "Settings"; a missing file or one of fewer than ten fields gives the defaults. */
	static String[] readSettings(Context context) {
		String[] fields = TextUtils.join("", readLines(context, "Settings")).split(",");
		return fields.length < 10 ? new String[] {"0","5000","10000","10000","1","0","1","0","0","1"} : fields;
	}

	/** The lines of a private file, none when it is missing. */
	static List<String> readLines(Context context, String name) {
		List<String> lines = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(name)));
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
			reader.close();
		} catch (IOException e) {
			// a missing file reads as empty
		}
		return lines;
	}
}
