/*
 * Shows a small, dimmed, centered window after a screenshot or screen recording finishes, with a
 * thumbnail and buttons to close, open, share, delete and, for videos only, trim. The boolean
 * extra "isPic" selects picture mode, read from the "pic" extra, or video mode, read from "video";
 * loadMediaFromIntent closes the activity when that extra is missing and otherwise sets the
 * thumbnail. After a successful load the floating window from FloatWindowManager is made visible,
 * and in video mode a PlayerActionListener on VideoPlayer hides or shows the floating main view
 * around full-screen playback. Deleting removes the file and its database row, then posts refresh
 * events.
 */
package com.telrovik.screenrecorder.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrovik.screenrecorder.floatwindow.FloatMainView;
import com.telrovik.screenrecorder.helper.VideoPlayer;
import com.telrovik.screenrecorder.model.Picture;
import com.telrovik.screenrecorder.model.Video;
import com.screen3recorder.me.R;

import fm.jiecao.jcvideoplayer_lib.JCUserAction;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.io.File;

import unnamed.AppUtils;
import unnamed.FileUtil;
import unnamed.DaoUtil;
import unnamed.FloatWindowManager;
import unnamed.PictureRefreshEvent;
import unnamed.RefreshVideoEvent;
import unnamed.VideoListChangedEvent;
import org.greenrobot.eventbus.EventBus;

/**
 * A dialog {@link Activity} display after a Screen Capture or Video Recording.
 */
public class RecordingCompletedActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Read once from "isPic" in onCreate; decides which of picture and video every button uses.
     */
    private boolean isPicture;
    /**
     * Null when decoding fails, in which case the thumbnail view keeps its layout default.
     */
    private Bitmap thumbnail;
    private Video video;
    private Picture picture;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_recording_completed);
        Window window = getWindow();
        // dimAmount 0.4 takes effect together with FLAG_DIM_BEHIND, added just below, darkening
        // what lies behind this window on a 0 to 1 scale.
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            if (layoutParams != null) {
                layoutParams.dimAmount = 0.4f;
                layoutParams.gravity = Gravity.CENTER;
                window.setAttributes(layoutParams);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }

        isPicture = getIntent().getBooleanExtra("isPic", false);
        // When loading fails the activity is already finishing, so no button is wired and the
        // floating window is left as it was.
        if (loadMediaFromIntent(getIntent())) {
            if (isPicture) {
                TextView title = (TextView) findViewById(R.id.tv_title);
                title.setText("Capture screenshot finished");
                findViewById(R.id.iv_close).setOnClickListener(this);
                findViewById(R.id.iv_play).setOnClickListener(this);
                findViewById(R.id.iv_share).setOnClickListener(this);
                findViewById(R.id.iv_delete).setOnClickListener(this);
                // In picture mode trim gets no listener and is removed from the layout, so the
                // iv_trim case in onClick is reached only in video mode, where video is set.
                findViewById(R.id.iv_trim).setVisibility(View.GONE);
            } else {
                findViewById(R.id.iv_close).setOnClickListener(this);
                findViewById(R.id.iv_play).setOnClickListener(this);
                findViewById(R.id.iv_share).setOnClickListener(this);
                findViewById(R.id.iv_delete).setOnClickListener(this);
                findViewById(R.id.iv_trim).setOnClickListener(this);
                // Registered through a static setter on VideoPlayer, so it outlives this activity
                // unless onDestroy clears it.
                VideoPlayer.setJcUserAction(new PlayerActionListener());
            }

            FloatWindowManager.getInstance(this).setFloatViewVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false after calling finish when the expected parcelable is missing; on success
     * exactly one of picture or video is set. Picture thumbnails come from
     * AppUtils.decodeSampledBitmap with 500 and 600, video thumbnails from ThumbnailUtils at
     * MINI_KIND; either result can be null, and then the image view is left unchanged.
     */
    private boolean loadMediaFromIntent(Intent intent) {
        String path;
        if (intent.getBooleanExtra("isPic", false)) {
            if (intent != null) {
                picture = intent.getParcelableExtra("pic");
            }

            if (picture == null) {
                finish();
                return false;
            }

            ImageView pic = (ImageView) findViewById(R.id.iv_video_thumb);
            path = picture.uri;
            thumbnail = AppUtils.decodeSampledBitmap(path, 500, 600);
            if (thumbnail != null) {
                pic.setImageBitmap(thumbnail);
            }
        } else {
            if (intent != null) {
                video = intent.getParcelableExtra("video");
            }

            if (video == null) {
                finish();
                return false;
            }

            ImageView pic = (ImageView) findViewById(R.id.iv_video_thumb);
            path = video.path;
            thumbnail = ThumbnailUtils.createVideoThumbnail(path,
                    MediaStore.Images.Thumbnails.MINI_KIND);
            if (thumbnail != null) {
                pic.setImageBitmap(thumbnail);
            }
        }
        return true;
    }

    /**
     * Builds a new dialog on each call. OK deletes the file at picture.uri and then its row; the
     * toast appears only when DaoUtil.deleteRecord reports success, but the refresh event, dismiss
     * and finish happen either way.
     */
    private void showDeletePictureDialog() {
        View deleteDialog = View.inflate(getApplicationContext(), R.layout.delete_confirm_dialog, null);
        if (deleteDialog != null) {
            final Dialog dialog = AppUtils.showDialog(this, deleteDialog);
            deleteDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            deleteDialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FileUtil.deleteFilePath(picture.uri);
                    // The row is matched on url, the path, as AppUtils.deletePicture does.
                    if (DaoUtil.deleteRecord(getApplicationContext(),
                            "Picture",
                            "url=?",
                            new String[]{String.valueOf(picture.uri)})) {
                        Toast.makeText(getApplicationContext(), getString(R.string.record_completed_dialog_delete_success_tip), Toast.LENGTH_SHORT).show();
                    }
                    EventBus.getDefault().post(new PictureRefreshEvent());
                    dialog.dismiss();
                    RecordingCompletedActivity.this.finish();
                }
            });
        }


    }

    /**
     * Same flow for a recording, except the row is matched on video_id and two events go out,
     * RefreshVideoEvent and VideoListChangedEvent, so subscribers of either one hear of the
     * deletion.
     */
    private void showDeleteVideoDialog() {
        View deleteDialog = View.inflate(getApplicationContext(), R.layout.delete_confirm_dialog, null);
        if (deleteDialog != null) {
            final Dialog dialog = AppUtils.showDialog(this, deleteDialog);
            deleteDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            deleteDialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FileUtil.deleteFilePath(video.path);
                    if (DaoUtil.deleteRecord(getApplicationContext(),
                            "Video",
                            "video_id =? ",
                            new String[]{String.valueOf(video.id)})) {
                        Toast.makeText(getApplicationContext(), getString(R.string.record_completed_dialog_delete_success_tip), Toast.LENGTH_SHORT).show();
                    }
                    EventBus.getDefault().post(new RefreshVideoEvent());
                    EventBus.getDefault().post(new VideoListChangedEvent());
                    dialog.dismiss();
                    RecordingCompletedActivity.this.finish();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before super so VideoPlayer's static listener no longer refers to this activity;
        // in picture mode it was never set, and null is assigned anyway.
        VideoPlayer.setJcUserAction(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close: {
                finish();
                break;
            }
            case R.id.iv_play: {
                if (isPicture) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The raw path is turned into a content uri through the FileProvider
                    // registered under the package name plus ".fileprovider", and the read grant
                    // lets the receiving viewer open it.
                    intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(picture.uri)), "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } else {
                    // Plays full screen in VideoPlayer with the recording's name as title; the
                    // PlayerActionListener set in onCreate receives its events.
                    JCVideoPlayer.startFullscreen(this, VideoPlayer.class, video.path, video.name);
                }
                break;
            }
            case R.id.iv_share: {
                if (isPicture) {
                    // Sharing is started from the application context rather than the activity, in
                    // both modes.
                    AppUtils.shareImage(getApplicationContext(), "", picture.uri);
                } else
                    AppUtils.shareVideo(getApplicationContext(), "", video.path);
                break;
            }
            case R.id.iv_delete: {
                if (isPicture) {
                    showDeletePictureDialog();
                } else {
                    showDeleteVideoDialog();
                }
                break;
            }
            case R.id.iv_trim:
                // Checks that the file at video.path still exists; when it doesn't, only a toast
                // is shown. FLAG_ACTIVITY_NEW_TASK starts the trim screen in its own task.
                if (new File(video.path).exists()) {
                    Intent intent = new Intent(this, TrimVideoActivity.class);
                    intent.putExtra("video", video);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, getString(R.string.video_not_exist), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Keeps the floating main view out of the way of full-screen playback: it turns INVISIBLE on a
     * start click and on entering full screen, and VISIBLE again on a start error, auto completion
     * and quitting full screen. Every event is logged with its url and screen, and the numeric
     * cases only log. When no floating view exists, the method returns after logging.
     */
    class PlayerActionListener implements JCUserAction {
        @Override
        public void onEvent(int playerAction, String url, int screen, Object... objects) {
            // Looked up on every event rather than cached, so a floating view created or removed
            // after onCreate is still seen.
            FloatMainView mainView = FloatWindowManager.getInstance(RecordingCompletedActivity.this).getFloatMainView();
            switch (playerAction) {
                case JCUserAction.ON_CLICK_START_ICON:
                    Log.i("RecordingCompleted", "ON_CLICK_START_ICON url is : " + url + " screen is : " + screen);
                    if (mainView == null)
                        return;
                    mainView.setVisibility(View.INVISIBLE);
                    break;
                case JCUserAction.ON_CLICK_START_ERROR:
                    Log.i("RecordingCompleted", "ON_CLICK_START_ERROR url is : " + url + " screen is : " + screen);
                    if (mainView == null)
                        return;
                    mainView.setVisibility(View.VISIBLE);
                    break;
                case 101:
                    Log.i("RecordingCompleted", "ON_CLICK_START_THUMB url is : " + url + " screen is : " + screen);
                    break;
                case 102:
                    Log.i("RecordingCompleted", "ON_CLICK_BLANK url is : " + url + " screen is : " + screen);
                    break;
                case 2:
                    Log.i("RecordingCompleted", "ON_CLICK_START_AUTO_COMPLETE url is : " + url + " screen is : " + screen);
                    break;
                case 3:
                    Log.i("RecordingCompleted", "ON_CLICK_PAUSE url is : " + url + " screen is : " + screen);
                    break;
                case 4:
                    Log.i("RecordingCompleted", "ON_CLICK_RESUME url is : " + url + " screen is : " + screen);
                    break;
                case 5:
                    Log.i("RecordingCompleted", "ON_SEEK_POSITION url is : " + url + " screen is : " + screen);
                    break;
                case JCUserAction.ON_AUTO_COMPLETE:
                    Log.i("RecordingCompleted", "ON_AUTO_COMPLETE url is : " + url + " screen is : " + screen);
                    if (mainView == null)
                        return;
                    mainView.setVisibility(View.VISIBLE);
                    break;
                case JCUserAction.ON_ENTER_FULLSCREEN:
                    Log.i("RecordingCompleted", "ON_ENTER_FULLSCREEN url is : " + url + " screen is : " + screen);
                    if (mainView == null)
                        return;
                    mainView.setVisibility(View.INVISIBLE);
                    break;
                case JCUserAction.ON_QUIT_FULLSCREEN:
                    Log.i("RecordingCompleted", "ON_QUIT_FULLSCREEN url is : " + url + " screen is : " + screen);
                    if (mainView == null)
                        return;
                    mainView.setVisibility(View.VISIBLE);
                    break;
                case 9:
                    Log.i("RecordingCompleted", "ON_ENTER_TINYSCREEN url is : " + url + " screen is : " + screen);
                    break;
                case 10:
                    Log.i("RecordingCompleted", "ON_QUIT_TINYSCREEN url is : " + url + " screen is : " + screen);
                    break;
                case 11:
                    Log.i("RecordingCompleted", "ON_TOUCH_SCREEN_SEEK_VOLUME url is : " + url + " screen is : " + screen);
                    break;
                case 12:
                    Log.i("RecordingCompleted", "ON_TOUCH_SCREEN_SEEK_POSITION url is : " + url + " screen is : " + screen);
                    break;
                default:
                    Log.i("RecordingCompleted", "unknow");
            }
        }


    }
}
