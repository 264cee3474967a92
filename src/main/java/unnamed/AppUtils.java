/*
 * Static helpers for alarms, store and share intents, sampled bitmap decoding, dialog windows,
 * running-service checks, newest-first sorting of media lists, deleting recordings and
 * screenshots, and the soft keyboard. No state is kept; each method works through a Context or
 * View and system services or intents. The alarm helpers match by request code and action, so
 * cancelAlarm undoes setRepeatingAlarm only when both agree, as in startWakeUpAlarm.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.telrovik.screenrecorder.model.Picture;
import com.telrovik.screenrecorder.model.Video;
import com.telrovik.screenrecorder.services.ScreenRecordService;
import com.screen3recorder.me.R;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class AppUtils {
    /**
     * Rebuilds a PendingIntent with the same request code and action as the scheduled one.
     * PendingIntent matching ignores extras, so the trigger_time extra added by setRepeatingAlarm
     * does not prevent the match. Failures are only logged.
     */
    public static void cancelAlarm(Context context, int type, int flags, String action) {
        try {
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(action);
            PendingIntent pending = PendingIntent.getBroadcast(context, type, intent, flags);
            alarm.cancel(pending);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static boolean rateApp(Context context) {
        // Opens the app's store details page by package id. NEW_TASK lets a non-Activity context
        // start it, and false comes back when no app handles the view intent.
        Intent rateIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=" + "com.screen3recorder.me"));
        rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(rateIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Picks a power-of-two sample size that keeps both decoded sides at or above the bounds.
     * Example: a 4000x3000 image with bounds 1000x1000 gives halves 2000 and 1500. At size 1 both
     * halves meet the bounds, so the size becomes 2. At size 2 the height half is 750, below 1000,
     * so the loop stops and the image decodes at 2000x1500.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        int inSampleSize = 1;
        // A zero bound means no limit, so the image decodes at full size.
        if (maxWidth == 0 || maxHeight == 0) {
            return inSampleSize;
        }
        final int height = options.outHeight;
        final int width = options.outWidth;
        if (height > maxHeight || width > maxWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= maxHeight && (halfWidth / inSampleSize) >= maxWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
    public static Bitmap decodeSampledBitmap(String path, int maxWidth, int maxHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the header, filling outWidth and outHeight without allocating
        // pixels. Those sizes then feed calculateInSampleSize.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
        // RGB_565 uses two bytes per pixel and drops alpha, which halves memory against ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // Must be cleared, or the second decode would again return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
    public static void shareText(Context context, String text) {
        Uri uri = Uri.parse(text);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Sent as EXTRA_TEXT of a plain-text send through a chooser titled with the share string.
        // A launch failure is only logged.
        sendIntent.putExtra(Intent.EXTRA_TEXT, uri.toString());
        sendIntent.setType("text/plain");
        try {
            context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.share)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Gives the dialog's window a fixed width from the dialog_width dimension and content height,
     * centres it, and dims what is behind to 30 percent. A null dialog is ignored.
     */
    public static void setDialogLayout(Context context, Dialog dialog) {
        if (dialog != null) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            int requestedWidth = context.getResources().getDimensionPixelSize(R.dimen.dialog_width);
            params.width = requestedWidth;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            params.dimAmount = 0.3f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(params);
        }
    }
    public static void setRepeatingAlarm(Context context, long time, long duration, int type, int flags, String action) {
        try {
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(action);
            intent.putExtra("trigger_time", time);
            PendingIntent pending = PendingIntent.getBroadcast(context, type, intent, flags);
            // RTC_WAKEUP counts wall-clock time and wakes the device. The alarm repeats every
            // duration milliseconds until it is cancelled with the same request code and action.
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, time, duration, pending);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void startWakeUpAlarm(Context context) {
        // Clears any alarm under request code 1003 with this action, then schedules one that fires
        // now and every half day (12 hours) after that.
        cancelAlarm(context, 1003, Intent.FLAG_ACTIVITY_NEW_TASK, "screen.recorder.receiver.ALARM_SERVICE_WAKE_UP");
        setRepeatingAlarm(context, System.currentTimeMillis(), AlarmManager.INTERVAL_HALF_DAY, 1003, Intent.FLAG_ACTIVITY_NEW_TASK, "screen.recorder.receiver.ALARM_SERVICE_WAKE_UP");
    }
    public static boolean isRecordServiceRunning(Context context) {
        // Scans up to 300 running services for ScreenRecordService's class name. On newer Android
        // releases the list holds only the caller's own services, which still includes this one.
        Iterator<ActivityManager.RunningServiceInfo> iterator = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(300).iterator();
        while (true) {
            if (!iterator.hasNext()) {
                return false;
            }
            if (ScreenRecordService.class.getName().equals(iterator.next().service.getClassName())) {
                return true;
            }
        }
    }
    /**
     * Same scan as isRecordServiceRunning for any fully qualified class name. A null list counts
     * as not running.
     */
    public static boolean isServiceRunning(Context context, String serviceClassName) {
        try {
            // Any exception is logged and reported as not running.
            List<ActivityManager.RunningServiceInfo> services = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(300);
            if (services != null) {
                for (int i = 0; i < services.size(); i++) {
                    if (serviceClassName.equals(services.get(i).service.getClassName())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    public static void shareVideo(final Context context, String videoUrl, String url) {
        // Scans the file at url into the media store first, so that the callback receives a
        // content Uri that other apps can open as EXTRA_STREAM. Only url is scanned.
        MediaScannerConnection.scanFile(context, new String[]{
                url
        }, null, new MediaScannerConnection.OnScanCompletedListener() {
            // Runs when the scan ends. NEW_TASK on the chooser lets a non-Activity context launch
            // it, and failures are only logged.
            public void onScanCompleted(String path, Uri uri) {
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("video/*");
                    i.putExtra(Intent.EXTRA_STREAM, uri);
                    // Drops the receiving activity from the task if the task is later reset from
                    // the launcher.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    Intent shareIntent = Intent.createChooser(i, context.getString(R.string.share));
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(shareIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    public static void shareImage(final Context context, String imageUrl, String url) {
        // Same flow as shareVideo, but with an image MIME type.
        MediaScannerConnection.scanFile(context, new String[]{
                url
        }, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("image/*");
                    i.putExtra(Intent.EXTRA_STREAM, uri);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    Intent shareIntent = Intent.createChooser(i, context.getString(R.string.share));
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(shareIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    /**
     * Sorts in place, newest dateAdded first.
     */
    public static void sortVideos(List<Video> list) {
        Collections.sort(list, new Comparator<Video>() {
            public int compareVideos(Video left, Video right) {
                // Explicit comparisons avoid overflowing an int by subtracting long timestamps.
                // Collections.sort is stable, so equal dateAdded values keep their input order.
                if (left.dateAdded > right.dateAdded) {
                    return -1;
                } else if (left.dateAdded < right.dateAdded) {
                    return 1;
                } else {
                    return 0;
                }
            }
            public int compare(Video left, Video right) {
                return compareVideos(left, right);
            }
        });
    }
    /**
     * Sorts in place, newest dateAdded first.
     */
    public static void sortPictures(List<Picture> list) {
        Collections.sort(list, new Comparator<Picture>() {
            public int comparePictures(Picture left, Picture right) {
                if (left.dateAdded > right.dateAdded) {
                    return -1;
                } else if (left.dateAdded < right.dateAdded) {
                    return 1;
                } else {
                    return 0;
                }
            }
            public int compare(Picture left, Picture right) {
                return comparePictures(left, right);
            }
        });
    }
    /**
     * Applies setDialogLayout before show, so the width, gravity and dim are in place when the
     * dialog appears. The dialog is returned so the caller can dismiss it.
     */
    public static Dialog showDialog(Context context, View view) {
        Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(view);
        AppUtils.setDialogLayout(context, dialog);
        dialog.show();
        return dialog;
    }
    /**
     * Returns false and changes nothing when the video or its path is null or empty, or when the
     * file is already gone. Otherwise the result reflects only the database delete.
     */
    public static boolean deleteVideo(Context context, Video video) {
        if (video == null || video.path == null || video.path.equals("")) {
            return false;
        }
        File file = new File(video.path);
        if (!file.exists()) {
            return false;
        }
        boolean isDeleted = DaoUtil.deleteRecord(context, "Video", "video_id=?", new String[]{
                String.valueOf(video.id)
        });
        // The query only checks that the provider answers. The delete by _data path runs whether
        // or not a row matched.
        Cursor videoCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[]{video.path}, null);
        if (videoCursor != null) {
            context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{video.path});
            videoCursor.close();
        }
        if (isDeleted) {
            Toast.makeText(context, context.getString(R.string.record_completed_dialog_delete_success_tip), Toast.LENGTH_SHORT).show();
        }
        // Removes the file and this path's saved playback position whatever the database result
        // was.
        FileUtil.deleteFile(file);
        PlaybackUtils.clearProgress(context, video.path);
        return isDeleted;
    }
    /**
     * Same sequence as deleteVideo. The uri field serves as both the file path and the url key,
     * and there is no playback progress to clear.
     */
    public static boolean deletePicture(Context context, Picture picture) {
        if (picture == null || picture.uri == null || picture.uri.equals("")) {
            return false;
        }
        File file = new File(picture.uri);
        if (!file.exists()) {
            return false;
        }
        boolean isDeleted = DaoUtil.deleteRecord(context, "Picture", "url=?", new String[]{
                String.valueOf(picture.uri)
        });
        Cursor pictureCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[]{picture.uri}, null);
        if (pictureCursor != null) {
            context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{picture.uri});
            pictureCursor.close();
        }
        if (isDeleted) {
            Toast.makeText(context, context.getString(R.string.record_completed_dialog_delete_success_tip), Toast.LENGTH_SHORT).show();
        }
        FileUtil.deleteFile(file);
        return isDeleted;
    }
    public static void hideKeyboard(View v) {
        // Uses the view's window token, so the view must be attached to the window whose keyboard
        // should close.
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
    public static void showKeyboard(View v) {
        // The view should hold focus and accept text input for the keyboard to appear.
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(v, 0);
        }
    }
}
