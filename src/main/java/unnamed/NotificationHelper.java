/*
 * Shows and updates the ongoing recording notification, whose custom view carries buttons that
 * send broadcasts to SCReceiver, and reacts to recording events posted on EventBus.
 * showNotification builds the notification once, registers this object as a subscriber and posts
 * it. The event handlers then change icons and visibility on the shared RemoteViews and re-post
 * under the same ID, so the shown notification updates in place. cancelNotification removes it,
 * unregisters and drops the built notification, so the next showNotification builds it again.
 * Handlers also drive RecorderManager: they stop and unbind the record service, or start a
 * recording or screenshot.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.telrovik.screenrecorder.services.SCReceiver;
import com.screen3recorder.me.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationHelper {

	private static volatile NotificationHelper instance;
	private Context context;
	private NotificationManager notificationManager = null;
	/**
	 * Built once by buildRemoteViews and kept across cancel and show, so icon states set by the
	 * handlers carry over into a rebuilt notification.
	 */
	private RemoteViews remoteViews;
	private Notification notification = null;
	private Notification lastNotification = null;

	private NotificationHelper(Context context) {
		this.context = context;
	}

	public static NotificationHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (NotificationHelper.class) {
				if (instance == null) {
					instance = new NotificationHelper(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	/**
	 * One Intent object is reused with a new notify_click_key for each button. Each PendingIntent
	 * gets its own request code (0 to 3), so the system keeps four distinct broadcasts rather than
	 * one that FLAG_UPDATE_CURRENT keeps overwriting. For example, the close button sends key 8
	 * with request code 3.
	 */
	private RemoteViews buildRemoteViews() {
		if (remoteViews == null) {
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_recording_layout);
			Intent intent = new Intent(context, SCReceiver.class);
			intent.setAction("screen.record.ACTION_RECORDING_NOTIFICATION");
			intent.putExtra("notify_click_key", 0);
			remoteViews.setOnClickPendingIntent(R.id.iv_recording_start,
					PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

			intent.putExtra("notify_click_key", 1);
			remoteViews.setOnClickPendingIntent(R.id.iv_main,
					PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));

			intent.putExtra("notify_click_key", 2);
			remoteViews.setOnClickPendingIntent(R.id.iv_shot,
					PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT));

			intent.putExtra("notify_click_key", 8);
			remoteViews.setOnClickPendingIntent(R.id.iv_close,
					PendingIntent.getBroadcast(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}

		return remoteViews;
	}

	/**
	 * Runs only when an existing notification is shown again. While RecorderManager reports
	 * recording, it switches to the pause and stop icons and hides close; otherwise it leaves the
	 * views as they are.
	 */
	private void updateRemoteViewsForPause() {
		RecorderManager recorderManager = RecorderManager.getInstance(context);
		if (recorderManager.isRecording()) {
			remoteViews.setImageViewResource(R.id.iv_recording_start, R.drawable.notification_recording_pause_selector);
			remoteViews.setImageViewResource(R.id.iv_main, R.drawable.notification_recording_stop_selector);
			remoteViews.setViewVisibility(R.id.iv_close, View.INVISIBLE);
		}
	}

	public NotificationManager getNotificationManager() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager)
					context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return notificationManager;
	}

	/**
	 * Uses the same ID 1000 as every notify call here. After unregistering, no event handler runs
	 * until showNotification registers again.
	 */
	public void cancelNotification() {
		getNotificationManager().cancel(1000);
		EventBus.getDefault().unregister(this);
		notification = null;
	}


	/**
	 * Delivered on the main thread. It restores the floating window when the hide preference is
	 * set, and shuts down the record service unless RecorderManager is enabled.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void RecordingCompleted(RecordingCompletedEvent completed) {
		if ((boolean) PreferenceHelper
				.getPreference(context, "pref_hide_suspension_key", false)) {
			FloatWindowManager.getInstance(context).setFloatViewVisibility(View.VISIBLE);
		}
		if (!RecorderManager.getInstance(context).getEnabled()) {
			RecorderManager.getInstance(context).stopRecordService();
			RecorderManager.getInstance(context).unbindRecordService();
		}
	}

	/**
	 * Resets the views to the idle state, as RecordingStop does. Then, unless RecorderManager is
	 * enabled, it restores the floating window and stops the service; here the floating-window
	 * step sits inside that check, unlike in RecordingCompleted.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void RecordingError(PermissionDeniedEvent deniedEvent) {
		if (remoteViews != null && notification != null) {
			remoteViews.setViewVisibility(R.id.iv_recording_start, View.VISIBLE);
			remoteViews.setImageViewResource(R.id.iv_recording_start, R.drawable.notification_recording_start_selector);
			remoteViews.setImageViewResource(R.id.iv_main, R.drawable.notification_recording_main_selector);
			remoteViews.setViewVisibility(R.id.iv_close, View.VISIBLE);
			getNotificationManager().notify(1000, notification);
		}

		if (!RecorderManager.getInstance(context).getEnabled()) {
			if ((boolean) PreferenceHelper
					.getPreference(context, "pref_hide_suspension_key", false)) {
				FloatWindowManager.getInstance(context).setFloatViewVisibility(View.VISIBLE);
			}
			RecorderManager.getInstance(context).stopRecordService();
			RecorderManager.getInstance(context).unbindRecordService();
		}
	}

	/**
	 * Stops and unbinds the record service whatever RecorderManager.getEnabled returns.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void ScreenshotError(ScreenShotFailedEvent screenShotFailedEvent) {
		if ((boolean) PreferenceHelper
				.getPreference(context, "pref_hide_suspension_key", false)) {
			FloatWindowManager.getInstance(context).setFloatViewVisibility(View.VISIBLE);
		}
		RecorderManager.getInstance(context).stopRecordService();
		RecorderManager.getInstance(context).unbindRecordService();
	}

	/**
	 * Any posted BooleanHolder reaches this method. True swaps in the continue icon and false the
	 * pause icon; only the start button changes.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void RecordingPause(BooleanHolder pauseHolder) {
		if (remoteViews != null && notification != null) {
			if (pauseHolder.isEnabled()) {
				remoteViews.setImageViewResource(R.id.iv_recording_start,
						R.drawable.notification_continue_recording_selector);
			} else {
				remoteViews.setImageViewResource(R.id.iv_recording_start,
						R.drawable.notification_recording_pause_selector);
			}
			getNotificationManager().notify(1000, notification);
		}
	}


	/**
	 * A value of 0 starts a screen recording and 1 a screenshot; any other value does nothing.
	 * Without overlay permission, recording begins at once; with it, the countdown runs first.
	 * Nothing happens while RecorderManager is enabled.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void RecordingPrepareReady(IntHolder integerHolder) {
		if (integerHolder == null || RecorderManager.getInstance(context).getEnabled()) {
			return;
		}

		switch (integerHolder.getValue()) {
			case 0:
				if (!FloatWindowManager.getInstance(context).hasOverlayPermission(context)) {
					RecorderManager.getInstance(context).startScreenRecord();
				} else {
					CountdownManager.getInstance(context).start();
				}
				break;
			case 1:
				RecorderManager.getInstance(context).startScreenShot();
				break;
		}
	}

	/**
	 * Once the service connects, prepares the screen recording unless RecorderManager is enabled.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void RecordingServiceConnected(ServiceConnectedEvent connectedEvent) {
		if (!RecorderManager.getInstance(context).getEnabled()) {
			RecorderManager.getInstance(context).prepareScreenRecord();
		}
	}

	/**
	 * The start button stays visible only while RecorderManager reports recording, and it gets the
	 * pause icon. The main button becomes stop and the close button is hidden.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void RecordingStart(RecordingStartEvent recordingStartEvent) {
		if (remoteViews != null && notification != null) {
			boolean recording = RecorderManager.getInstance(context).isRecording();
			if (recording) {
				remoteViews.setViewVisibility(R.id.iv_recording_start, View.VISIBLE);
			} else {
				remoteViews.setViewVisibility(R.id.iv_recording_start, View.GONE);
			}
			remoteViews.setImageViewResource(R.id.iv_recording_start, R.drawable.notification_recording_pause_selector);
			remoteViews.setImageViewResource(R.id.iv_main, R.drawable.notification_recording_stop_selector);
			remoteViews.setViewVisibility(R.id.iv_close, View.INVISIBLE);
			getNotificationManager().notify(1000, notification);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void RecordingStop(RecordingStopEvent recordingStopEvent) {
		if (remoteViews != null && notification != null) {
			remoteViews.setViewVisibility(R.id.iv_recording_start, View.VISIBLE);
			remoteViews.setImageViewResource(R.id.iv_recording_start, R.drawable.notification_recording_start_selector);
			remoteViews.setImageViewResource(R.id.iv_main, R.drawable.notification_recording_main_selector);
			remoteViews.setViewVisibility(R.id.iv_close, View.VISIBLE);
			getNotificationManager().notify(1000, notification);
		}
	}

	public void showNotification() {
		// Builds only when either object is missing; otherwise the kept notification is reused and
		// only its pause state is refreshed. PRIORITY_MAX applies before Android O; from O onward
		// the channel's low importance governs instead.
		if (notification == null || remoteViews == null) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setContentTitle("")
					.setContentText("")
					.setCustomContentView(buildRemoteViews())
					.setAutoCancel(false)
					.setOngoing(true).setPriority(Notification.PRIORITY_MAX);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Creating a channel that already exists is allowed, so repeated builds reuse the
				// same channel.
				NotificationChannel notificationChannel = new NotificationChannel("Sc", "SR", NotificationManager.IMPORTANCE_LOW);
				getNotificationManager().createNotificationChannel(notificationChannel);
				builder.setChannelId("Sc");
			}

			notification = builder.build();
		} else {
			updateRemoteViewsForPause();
		}

		// Guarded because EventBus throws when the same subscriber registers twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		getNotificationManager().notify(1000, notification);
	}

	/**
	 * Builds, registers and posts the notification on first use, so callers always get a non-null
	 * notification.
	 */
	public Notification getNotification() {
		if (notification == null) {
			showNotification();
		}
		return notification;
	}
}
