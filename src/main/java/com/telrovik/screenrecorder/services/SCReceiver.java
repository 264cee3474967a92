/*
 * Reacts to notification clicks, choosing what to do from the action string and the integer extra
 * "notify_click_key". For the picture-check action it opens a preview, shares or deletes the
 * Picture carried in the intent, cancelling notification 1002 for preview and delete, and after a
 * delete posts a refresh event on EventBus. For the recording-notification action it starts,
 * pauses or resumes recording, stops it or opens the main screen, takes a screenshot, or tears
 * down the floating window, notification and service, all through singleton managers fetched from
 * the context. Most recording paths end with an overlay permission check; the early returns skip
 * it.
 */
package com.telrovik.screenrecorder.services;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.telrovik.screenrecorder.MainActivity;
import com.telrovik.screenrecorder.model.Picture;
import com.telrovik.screenrecorder.ui.PicturePreviewActivity;
import com.screen3recorder.me.R;

import unnamed.PictureRefreshEvent;
import unnamed.FloatWindowManager;
import unnamed.NotificationHelper;
import unnamed.PermissionUtil;
import unnamed.FileUtil;
import unnamed.RecorderManager;
import unnamed.PreferenceHelper;
import unnamed.AppUtils;
import org.greenrobot.eventbus.EventBus;

public class SCReceiver extends BroadcastReceiver {
    private static String TAG = "ScReceiver";
    /**
     * Gates every Log.d call in onReceive.
     */
    private boolean debugLogging;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        // -1 when the extra is missing; it matches no case, so the picture action then does
        // nothing and the recording action only runs the permission check.
        int eventID = intent.getIntExtra("notify_click_key", -1);
        if (intent != null) {
            // Read once for both actions, though only the picture-check branch uses it.
            final Picture picture = intent.getParcelableExtra("picture");
            if (TextUtils.equals(action, "screen.record.ACTION_CHECK_IN_SHOT_PICTURE")) {
                NotificationManager notificationManager = NotificationHelper.getInstance(context).getNotificationManager();

                switch (eventID) {
                    case 4:
                        Intent intentView = new Intent(context, PicturePreviewActivity.class);
                        intentView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentView.putExtra("picture", picture);
                        context.startActivity(intentView);
                        // Cancels notification id 1002 after the preview is launched.
                        notificationManager.cancel(1002);

                        break;
                    case 6:
                        AppUtils.shareImage(context, "", picture.uri);

                        break;
                    case 7:
                        AppUtils.deletePicture(context, picture);
                        notificationManager.cancel(1002);
                        // Posted only after the delete call returns, so subscribers reloading
                        // their lists no longer see the removed picture.
                        EventBus.getDefault().post(new PictureRefreshEvent());

                        break;
                    // Same handling as case 4: preview the picture and cancel notification 1002.
                    case 5:
                        Intent inte = new Intent(context, PicturePreviewActivity.class);
                        inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        inte.putExtra("picture", picture);
                        context.startActivity(inte);
                        notificationManager.cancel(1002);

                        break;
                    default:
                }

            } else if (TextUtils.equals(action, "screen.record.ACTION_RECORDING_NOTIFICATION")) {
                switch (eventID) {
                    case 8:
                        if (debugLogging) {
                            Log.d(TAG, "click EVENT_CANCEL_NOTIFICATION");
                        }
                        // Float window and notification are removed before the service is stopped,
                        // then the permission check still runs after the switch.
                        FloatWindowManager.getInstance(context).removeSuspension();
                        NotificationHelper.getInstance(context).cancelNotification();
                        context.stopService(new Intent(context, ScreenRecordService.class));
                        break;
                    case 0:
                        if (debugLogging) {
                            Log.d(TAG, "click EVENT_START_OR_PAUSE_RECORDING");
                        }
                        // Recording needs a mounted SD card with more than 100 MB
                        if (!FileUtil.isSdCardMounted() ||  (FileUtil.getAvailableSize() / (1024 * 1024)) <= 100L) {
                            // Reached when no card is mounted or free space is 100 MiB or less;
                            // exactly 100 MiB is refused because the test is <=. Returning here
                            // skips the overlay permission check.
                            RecorderManager.getInstance(context).dismissOverlay(context);
                            return;
                        } else {
                            if (!RecorderManager.getInstance(context).isRecording()) {
                                if (debugLogging) {
                                    Log.d(TAG, "click start recording...");
                                }
                                // Starting binds the record service, disables the manager and sets
                                // record type 0, while the screenshot path below sets type 1.
                                RecorderManager.getInstance(context).bindRecordService(context);
                                RecorderManager.getInstance(context).setEnabled(false);
                                RecorderManager.getInstance(context).setRecordType(0);

                                // When this preference is true, the floating view is made
                                // invisible as recording starts.
                                boolean show = (Boolean) PreferenceHelper.getPreference(context, "pref_hide_suspension_key", false);
                                if (show) {
                                    FloatWindowManager.getInstance(context).setFloatViewVisibility(View.INVISIBLE);
                                }
                            } else {
                                if (debugLogging) {
                                    Log.d(TAG, "click pause recording...");
                                }
                                // The same button toggles: a paused recording resumes, a running
                                // one pauses; the return then skips the permission check.
                                if (RecorderManager.getInstance(context).isRecordingPaused()) {
                                    RecorderManager.getInstance(context).resumeRecord();
                                } else {
                                    RecorderManager.getInstance(context).pauseScreenRecord();
                                }
                                return;
                            }
                        }
                        break;
                    case 1:
                        if (debugLogging) {
                            Log.d(TAG, "click EVENT_STOP_OR_MAIN_RECORDING");
                        }
                        // One button with two roles: with no recording it opens MainActivity with
                        // start_mode 1, otherwise it stops the recording.
                        boolean isRecording = RecorderManager.getInstance(context).isRecording();
                        if (!isRecording) {
                            if (debugLogging) {
                                Log.d(TAG, "click open app...");
                            }
                            Intent intentMain = new Intent();
                            intentMain.setClass(context, MainActivity.class);
                            intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intentMain.putExtra("start_mode", 1);
                            context.startActivity(intentMain);
                        } else {
                            if (debugLogging) {
                                Log.d(TAG, "click stop recording...");
                            }
                            RecorderManager.getInstance(context).stopScreenRecord();
                        }
                        break;
                    case 2:
                        // Disabled before either branch, so it applies whether or not a recording
                        // is running.
                        RecorderManager.getInstance(context).setEnabled(false);
                        boolean recording = RecorderManager.getInstance(context).isRecording();
                        // While recording, the floating view is hidden and a screenshot is taken
                        // directly; otherwise the service is bound with record type 1.
                        if (recording) {
                            FloatWindowManager.getInstance(context).setFloatViewVisibility(View.INVISIBLE);
                            RecorderManager.getInstance(context).startScreenShot();
                        } else {
                            // Only the mount is checked here; unlike case 0 there is no free-space
                            // limit.
                            if (!FileUtil.isSdCardMounted()) {
                                Toast.makeText(context, context.getString(R.string.main_sd_not_exist), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            RecorderManager.getInstance(context).setRecordType(1);
                            RecorderManager.getInstance(context).bindRecordService(context);
                        }
                        break;
                    default:
                }

                // Runs after cases 8 and 1, after case 2 unless the card is missing, after case 0
                // only when recording starts, and for unknown ids.
                PermissionUtil.checkOverlayPermission(context);
            }
        }
    }
}
