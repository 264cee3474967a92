/*
 * Takes a single screenshot through a MediaProjection: the singleton mirrors the screen into an
 * ImageReader through a virtual display, polls the reader for a frame and passes it to an
 * AsyncTask that converts, saves, records and announces it. setMediaProjection must come before
 * takeScreenshot, or takeScreenshot only posts a failure event. Control runs from takeScreenshot,
 * after 400 ms to initVirtualDisplay, after 300 ms more to captureImage, which retries while no
 * frame arrives. ScreenShotTask then converts off the main thread and reports in handleResult.
 * Outcomes go out as EventBus events, and release tears down the display, reader and pending
 * callbacks.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.telrovik.screenrecorder.model.Picture;
import com.telrovik.screenrecorder.ui.RecordingCompletedActivity;
import com.screen3recorder.me.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class ScreenShotManager {
    private final static String TAG = "ScreenShot";
    private static volatile ScreenShotManager instance;
    /**
     * Caps the extra capture attempts that captureImage makes after its first one.
     */
    private static int maxRetries = 15;

    private Context context;
    /**
     * Screen density in dpi, read once at construction and passed to every virtual display.
     */
    private int density;

    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    /**
     * handler runs the first delayed step and delayHandler runs the capture and its retries; both
     * are kept so release can cancel what is still pending.
     */
    private Handler handler;
    private Handler delayHandler;
    private ImageReader imageReader;
    /**
     * Reset by each takeScreenshot, so every screenshot gets its own retry budget.
     */
    private int retryCount = 0;

    private ScreenShotManager(Context context) {
        this.context = context;
        density = ScreenUtils.getDensityDpi(this.context);
    }

    /**
     * Double-checked locking, paired with the volatile field, creates one instance. The
     * application context is kept, so no Activity is held.
     */
    public static ScreenShotManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ScreenShotManager.class) {
                if (instance == null) {
                    instance = new ScreenShotManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private void initVirtualDisplay() {
        try {
            int width = ScreenUtils.getScreenWidth(context);
            int height = ScreenUtils.getScreenHeight(context);
            // The reader is created once and reused across attempts and screenshots until release
            // nulls it. It holds at most one image at a time.
            if (null == imageReader){
                imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
            }
            // Mirrors the screen into the reader's surface at the full screen size and density,
            // replacing the display of an earlier attempt.
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            virtualDisplay = projection.createVirtualDisplay("ScreenRecorder", width,
                    height, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader
                            .getSurface(), null, null);
        } catch (Exception e) {
            // Exceptions are only logged; captureImage then finds no frame and goes on retrying.
            e.printStackTrace();
            Log.w(TAG, "initScreenShot()  Exception : " + e.toString());
        }
    }

    public void setMediaProjection(MediaProjection projection) {
        // Kept for every later screenshot; release does not clear it.
        this.projection = projection;
    }

    public void takeScreenshot() {
        if(null == this.projection){
            EventBus.getDefault().post(new ScreenShotFailedEvent());
            return;
        }

        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread.
        retryCount = 0;
        handler = new Handler();
        // The first capture runs at 700 ms, and each of up to 15 retries adds 300 ms, so a
        // screenshot that never gets a frame fails at 700 + 15 × 300 = 5200 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initVirtualDisplay();
                delayHandler = new Handler();
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        captureImage();
                    }
                }, 300);

            }
        }, 400);
    }

    /**
     * filePath is set in convertImage on the background thread and read in handleResult on the
     * main thread, which AsyncTask runs only after doInBackground returns.
     */
    class ScreenShotTask extends AsyncTask<Image, Void, Bitmap> {
        String filePath;

        private ScreenShotTask() {}

        @Override
        protected Bitmap doInBackground(Image... params) {
            return convertImage(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            handleResult(bitmap);
        }

        protected void handleResult(Bitmap bitmap) {
            File file = new File(filePath);
            // A missing file counts as a failure even when the bitmap exists, because a failed
            // write in convertImage removes the file.
            if (null == bitmap || !file.exists()) {
                Toast.makeText(context, context.getString(R.string.screen_shot_failed), Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new ScreenShotFailedEvent());
            } else {
                // The saved file is recorded as a Picture in the database before the result screen
                // opens.
                Picture picture = new Picture();
                picture.uri = filePath;
                picture.displayName = file.getName();
                picture.size = file.length();
                picture.dateAdded = System.currentTimeMillis();
                DaoUtil.insertPicture(context, picture);

                Intent i = new Intent();
                i.setClass(context, RecordingCompletedActivity.class);
                // A new task is required because context is the application context, not an
                // Activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("pic", picture);
                i.putExtra("isPic", true);
                context.startActivity(i);

                EventBus.getDefault().post(new ScreenShotSavedEvent());
                EventBus.getDefault().post(new PictureRefreshEvent());
            }
            super.onPostExecute(bitmap);
        }

        protected Bitmap convertImage(Image... params) {
            Bitmap bmp = null;
            // With no image, null is returned and filePath is left unset.
            if (null == params || params.length < 1 || params[0] == null) {
                return null;
            }

            Image image = params[0];

            int width = image.getWidth();
            int height = image.getHeight();
            final Image.Plane[] planes = image.getPlanes();
            final ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // rowPadding is the unused bytes at the end of each row; e.g. width 1080, pixelStride
            // 4, rowStride 4352 gives 4352 − 4320 = 32 bytes, so the bitmap is made 1080 + 8 =
            // 1088 pixels wide and the buffer copies in row by row.
            int rowPadding = rowStride - pixelStride * width;
            // create bitmap
            bmp = Bitmap.createBitmap(width+rowPadding/pixelStride, height, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(buffer);
            if (rowPadding != 0) {
                // Crops back to the real width, dropping the padding columns.
                bmp = Bitmap.createBitmap(bmp, 0, 0, width, height);
            }
            // Closing frees the reader's only image slot, so later acquireLatestImage calls can
            // return new frames.
            image.close();


            if (null != bmp) {
                FileOutputStream fos = null;
                try {
                    String screenshotDir = FileUtil.getScreenshotDir(context);
                    // The name has one-second resolution, so two screenshots in the same second
                    // share a path and the later write replaces the earlier file.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    filePath = screenshotDir + timeStamp + ".jpg";

                    File fileImage = new File(filePath);
                    if(!fileImage.exists()){
                        fileImage.createNewFile();
                    }
                    fos = new FileOutputStream(fileImage);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    // JPEG at quality 100, matching the .jpg name.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();
                    bos.close();
                    fos.flush();
                    fos.close();

                    //scan the gallery
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    // Asks the media scanner to index the new file so gallery apps can see it.
                    scanIntent.setData(Uri.fromFile(fileImage));
                    context.sendBroadcast(scanIntent);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    new File(filePath).delete();
                } catch (IOException e) {
                    e.printStackTrace();
                    // The empty or cut file is removed, so handleResult reports the failure.
                    new File(filePath).delete();
                } finally {
                    // Closes the stream when an exception skipped the closes above; closing it
                    // again after success has no effect.
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return bmp;
        }
    }

    private void captureImage() {
        try {
            Image currentImage = null;
            if(null != imageReader){
                // acquireLatestImage gives null while no new frame has reached the reader.
                currentImage = imageReader.acquireLatestImage();
            }
            if (null != currentImage) {
                // A fresh task for each capture, since an AsyncTask instance can execute only
                // once.
                new ScreenShotTask().execute(currentImage);
            } else {
                // Up to 15 retries, each creating the virtual display again and giving a frame
                // the same 300 ms to arrive.
                if(retryCount < maxRetries){
                    retryCount ++;
                    initVirtualDisplay();
                    // Retries reuse the delayHandler created in takeScreenshot, so release can
                    // still cancel them.
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            captureImage();
                        }
                    }, 300);
                    return;
                } else {
                    // All retries are spent, so the failure is shown and announced once.
                    Toast.makeText(context, context.getString(R.string.screen_shot_failed), Toast.LENGTH_SHORT).show();
                    EventBus.getDefault().post(new ScreenShotFailedEvent());
                }
            }
        } catch (Exception e) {
            // Unexpected errors post the failure event without a toast.
            Log.w(TAG, "startCapture() Exception : " + e.toString());
            EventBus.getDefault().post(new ScreenShotFailedEvent());
        }
    }

    public void release() {
        try {
            // Frees the display and reader and cancels pending steps. A later takeScreenshot
            // rebuilds them because initVirtualDisplay creates a reader when none exists.
            if (null != this.virtualDisplay) {
                this.virtualDisplay.release();
                this.virtualDisplay = null;
            }
            if (null != this.imageReader) {
                this.imageReader.close();
                this.imageReader = null;
            }
            if (null != this.handler) {
                this.handler.removeCallbacksAndMessages(null);
                this.handler = null;
            }
            if(null == this.delayHandler){
                return;
            }
            this.delayHandler.removeCallbacksAndMessages(null);
            this.delayHandler = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
