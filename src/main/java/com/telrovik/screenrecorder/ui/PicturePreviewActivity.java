/*
 * Shows one picture full screen, taken from the launching intent's "picture" extra, with top and
 * bottom control bars that flip on touch and hide themselves after a delay. onCreate closes the
 * activity at once when the picture or its uri is missing; otherwise it binds the views, loads the
 * image through Glide and arms the hide timer. Share, delete, rename and info all go through
 * onClick, and the three dialogs share one Dialog whose content view is swapped on each show.
 * Delete and rename post a PictureRefreshEvent on the default EventBus; onDestroy cancels queued
 * callbacks and detaches listeners.
 */
package com.telrovik.screenrecorder.ui;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.telrovik.screenrecorder.model.Picture;
import com.screen3recorder.me.R;

import unnamed.AppUtils;
import unnamed.FileUtil;
import unnamed.DaoUtil;
import unnamed.PictureRefreshEvent;
import org.greenrobot.eventbus.EventBus;

public class PicturePreviewActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {
    private ImageView thumbImage;
    private TextView shareButton;
    private TextView deleteButton;
    private TextView editButton;
    private TextView renameButton;
    private ImageView backButton;
    private ImageView menuButton;
    private TextView titleText;
    private ViewGroup bottomLayout;
    private ViewGroup topLayout;
    private FrameLayout surfaceContainer;
    private Picture picture;
    /**
     * Single Dialog shared by the delete, rename and info dialogs; AppUtils.showDialog creates it
     * on first use, and later calls only replace its content with setContentView, so one of the
     * three is visible at a time.
     */
    private Dialog dialog;
    /**
     * Each dialog view is inflated once and kept, so its texts and listeners are set again on
     * every show.
     */
    private View deleteDialogView;
    private View renameDialogView;

    /**
     * Static, so every instance of this activity shares it; each onCreate replaces it with a new
     * Handler bound to the main thread.
     */
    private static Handler uiHandler;
    /**
     * Two-stage timer: scheduleAutoHide posts rescheduleRunnable after 2000 ms, which then posts
     * hideRunnable after another 2000 ms, so the bars hide about 4000 ms after the last touch.
     */
    protected Runnable rescheduleRunnable = new RescheduleHideRunnable();
    protected Runnable hideRunnable = new HideControlsRunnable();
    private View infoDialogView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_preview);
        uiHandler = new Handler();
        Intent intent = getIntent();
        if (intent != null) {
            picture = intent.getParcelableExtra("picture");
        }

        // This early finish skips bindViews, leaving every view field null; onDestroy still runs
        // afterwards, which is why it null-checks each view.
        if (picture == null || picture.uri == null || picture.uri.isEmpty()) {
            finish();
            return;
        }

        bindViews();

        try {
            // The catch covers only exceptions thrown while the Glide request is built; in that
            // case the image is decoded on this thread through AppUtils.decodeSampledBitmap with
            // 500 and 600.
            Glide.with(this).load(picture.uri).into(thumbImage);
        } catch (Exception e) {
            // Fall back to decoding the bitmap directly
            thumbImage.setImageBitmap(AppUtils.decodeSampledBitmap(picture.uri, 500, 600));
        }
        // Posts the first hide only if the bottom bar is visible at this point.
        scheduleAutoHide();
    }

    /**
     * Shows a confirmation in the shared dialog. OK passes this picture to AppUtils.deletePicture,
     * dismisses, posts the refresh event and closes the activity, so the preview is never left
     * showing a deleted picture; cancel only dismisses.
     */
    private void showDeleteDialog() {
        if (deleteDialogView == null) {
            deleteDialogView = LayoutInflater.from(PicturePreviewActivity.this).inflate(R.layout.delete_confirm_dialog, null);
        }
        if (deleteDialogView != null) {
            if (dialog == null) {
                dialog = AppUtils.showDialog(PicturePreviewActivity.this, deleteDialogView);
            } else {
                // Replaces whatever the shared dialog showed last, for example the info view, with
                // this one.
                dialog.setContentView(deleteDialogView);
            }
            AppUtils.setDialogLayout(PicturePreviewActivity.this, dialog);
            dialog.show();
            ((TextView) deleteDialogView.findViewById(R.id.tv_desc)).setText(getString(R.string.dialog_delete_pic));
            deleteDialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.deletePicture(PicturePreviewActivity.this, picture);
                    dialog.dismiss();
                    postUpdateEvent();
                    PicturePreviewActivity.this.finish();
                }
            });
            deleteDialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Asks for a new title. The text is trimmed and must be non-empty, otherwise a toast appears
     * and the dialog stays open. A valid title updates the on-screen title and the display_name
     * column of the Picture row whose url equals picture.uri, then posts the refresh event and
     * dismisses.
     */
    private void showRenameDialog() {
        if (renameDialogView == null) {
            renameDialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_rename, null);
        }
        if (renameDialogView != null) {
            if (dialog == null) {
                dialog = AppUtils.showDialog(PicturePreviewActivity.this, renameDialogView);
            } else {
                dialog.setContentView(renameDialogView);
            }
            AppUtils.setDialogLayout(PicturePreviewActivity.this, dialog);
            dialog.show();

            ((TextView) renameDialogView.findViewById(R.id.tv_title)).setText(getString(R.string.picture_enter_title));

            final EditText editText = (EditText) renameDialogView.findViewById(R.id.et_edit);
            // Cleared each time so a previous entry doesn't carry over; the name from the intent
            // appears only as hint.
            editText.setText("");
            editText.setHint(picture.displayName);
            renameDialogView.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Example: "  Trip  " is stored as "Trip", while "   " trims to an empty
                    // string and is rejected.
                    String title = editText.getText().toString().trim();
                    if (TextUtils.isEmpty(title)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_tip), Toast.LENGTH_SHORT).show();
                    } else {
                        AppUtils.hideKeyboard(editText);
                        titleText.setText(title);
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("display_name", title);
                        DaoUtil.updateRecord(getApplicationContext(),
                                "Picture",
                                contentValues,
                                "url=?",
                                new String[]{String.valueOf(picture.uri)});
                        postUpdateEvent();
                        dialog.dismiss();
                    }
                }
            });

            renameDialogView.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.hideKeyboard(editText);
                    dialog.dismiss();
                }
            });
            // Focus is requested now and the keyboard opened 100 ms later, posted on the EditText
            // so the show call above is processed before the keyboard is asked for.
            editText.requestFocus();
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.showKeyboard(editText);
                }
            }, 100L);
        }
    }


    @Override
    public void onClick(View view) {
        // Dispatches clicks from the buttons wired in bindViews; the edit button is wired too, but
        // its id reaches the default branch and nothing happens.
        switch (view.getId()) {
            case R.id.pic_iv_back:
                finish();
                break;
            case R.id.pic_share:
                AppUtils.shareImage(this, "", picture.uri);
                break;
            case R.id.pic_delete:
                showDeleteDialog();
                break;
            case R.id.pic_rename:
                showRenameDialog();
                break;
            case R.id.pic_menu:
                showInfoDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Fills the shared dialog with the picture's path, a resolution and its size formatted by
     * FileUtil.formatSize. The resolution is the default display's current height, then width: on
     * a portrait screen 1080 wide and 1920 tall it reads "Resolution:1920*1080".
     */
    private void showInfoDialog() {
        if (infoDialogView == null) {
            infoDialogView = LayoutInflater.from(PicturePreviewActivity.this).inflate(R.layout.dialog_image, null);
        }

        if (infoDialogView != null) {
            if (dialog == null) {
                dialog = AppUtils.showDialog(PicturePreviewActivity.this, infoDialogView);
            } else {
                dialog.setContentView(infoDialogView);
            }
            AppUtils.setDialogLayout(PicturePreviewActivity.this, dialog);

            TextView location = (TextView) infoDialogView.findViewById(R.id.tv_location);
            location.setText("Location:" + picture.uri);

            TextView resolution = (TextView) infoDialogView.findViewById(R.id.tv_resolution);
            Display display = getWindowManager().getDefaultDisplay();
            resolution.setText("Resolution:" + display.getHeight() + "*" + display.getWidth());

            TextView size = (TextView) infoDialogView.findViewById(R.id.tv_image_size);
            size.setText("Size:" + FileUtil.formatSize(picture.size));

            infoDialogView.findViewById(R.id.iv_image_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    /**
     * Must run after setContentView and after picture is set, because it reads
     * picture.displayName. The activity handles every click, and the surface container gets the
     * touch listener that flips the bars.
     */
    protected void bindViews() {
        thumbImage = (ImageView) findViewById(R.id.thumb);
        shareButton = (TextView) findViewById(R.id.pic_share);
        deleteButton = (TextView) findViewById(R.id.pic_delete);
        editButton = (TextView) findViewById(R.id.pic_edit);
        renameButton = (TextView) findViewById(R.id.pic_rename);
        backButton = (ImageView) findViewById(R.id.pic_iv_back);
        menuButton = (ImageView) findViewById(R.id.pic_menu);
        titleText = (TextView) findViewById(R.id.pic_title);
        bottomLayout = (ViewGroup) findViewById(R.id.layout_bottom);
        topLayout = (ViewGroup) findViewById(R.id.layout_top);
        surfaceContainer = (FrameLayout) findViewById(R.id.surface_container);

        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        surfaceContainer.setOnTouchListener(this);
        editButton.setOnClickListener(this);
        renameButton.setOnClickListener(this);
        titleText.setText(picture.displayName);
        deleteButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
    }

    public void showControls() {
        bottomLayout.setVisibility(View.VISIBLE);
        topLayout.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the bars' space in the layout; onTouch tests for exactly this value when
     * deciding whether to show them.
     */
    public void hideControls() {
        bottomLayout.setVisibility(View.INVISIBLE);
        topLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Removes both queued runnables before posting, so repeated touches restart the countdown
     * instead of stacking timers; with the bottom bar hidden nothing is posted.
     */
    private void scheduleAutoHide() {
        if (null != uiHandler) {
            uiHandler.removeCallbacks(hideRunnable);
            uiHandler.removeCallbacks(rescheduleRunnable);

            if (View.VISIBLE == bottomLayout.getVisibility()) {
                long DEFAULT_CONTROL_DISPLAY_MS = 2 * 1000;
                uiHandler.postDelayed(rescheduleRunnable, DEFAULT_CONTROL_DISPLAY_MS);
            }
        }
    }

    /**
     * Handler runnable for controls display auto hiding
     */
    class RescheduleHideRunnable implements Runnable {

        @Override
        public void run() {
            // Fires 2000 ms after scheduleAutoHide and posts the real hide only if the bottom bar
            // is still visible.
            if (View.VISIBLE == bottomLayout.getVisibility()) {
                long DEFAULT_CONTROL_DISPLAY_MS = 2 * 1000;
                uiHandler.postDelayed(hideRunnable, DEFAULT_CONTROL_DISPLAY_MS);
            }
        }
    }

    class HideControlsRunnable implements Runnable {
        @Override
        public void run() {
            hideControls();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only ACTION_DOWN is handled: it flips both bars according to the bottom bar's
        // visibility, then restarts the timer, which arms only when the flip made them visible.
        // Returning false leaves the event unconsumed.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (View.INVISIBLE == bottomLayout.getVisibility()) {
                    showControls();
                } else {
                    hideControls();
                }
                scheduleAutoHide();
                break;
            }
        }
        return false;
    }

    /**
     * Sends a new PictureRefreshEvent to subscribers of the default EventBus.
     */
    private void postUpdateEvent() {
        EventBus.getDefault().post(new PictureRefreshEvent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // removeCallbacksAndMessages(null) clears everything still queued on the shared static
        // handler, beyond the two runnables removed by name just before.
        if (null != uiHandler) {
            uiHandler.removeCallbacks(rescheduleRunnable);
            uiHandler.removeCallbacks(hideRunnable);
            uiHandler.removeCallbacksAndMessages(null);
        }

        // Dismissed so the dialog's window is not left attached to a destroyed activity.
        if (null != dialog) {
            dialog.dismiss();
        }

        // Drops the displayed bitmap and detaches this activity as listener from each view that
        // was bound.
        if (null != thumbImage) {
            thumbImage.setImageBitmap(null);
        }

        if (null != surfaceContainer) {
            surfaceContainer.setOnTouchListener(null);
        }

        if (null != backButton) {
            backButton.setOnClickListener(null);
        }

        if (null != shareButton) {
            shareButton.setOnClickListener(null);
        }

        if (null != renameButton) {
            renameButton.setOnClickListener(null);
        }

        if (null != titleText) {
            titleText.setOnClickListener(null);
        }

        if (null != deleteButton) {
            deleteButton.setOnClickListener(null);
        }

        if (null != menuButton) {
            menuButton.setOnClickListener(null);
        }

        if (null != editButton) {
            editButton.setOnClickListener(null);
        }
    }
}
