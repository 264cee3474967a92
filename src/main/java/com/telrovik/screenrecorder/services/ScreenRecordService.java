/*
 * Records the device screen into an MP4 through a MediaProjection, and takes screenshots through
 * the same projection. Clients bind through LocalBinder, call setMediaProjection, and then drive
 * startRecording, pauseRecording, resumeRecording and stopRecording. startRecording builds a
 * ParameterConfig from preferences and screen size, clamps it to the AVC encoder's capabilities,
 * and hands it to ScreenRecorder together with a listener. When the recorder finishes, a message
 * to the background ServiceHandler merges the temporary segments and then runs a media scan that
 * stores a Video and opens RecordingCompletedActivity. The started flag, recordingFlag and four
 * timestamps are shared between the control methods, the recorder callbacks and the scan callback,
 * which uses them to compute the duration.
 */
package com.telrovik.screenrecorder.services;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;

import com.telrovik.screenrecorder.model.Video;
import com.telrovik.screenrecorder.ui.RecordingCompletedActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.OverlayManager;
import unnamed.RecordingCompletedEvent;
import unnamed.PermissionDeniedEvent;
import unnamed.BooleanHolder;
import unnamed.RecordingStartEvent;
import unnamed.RecordingStopEvent;
import unnamed.RefreshVideoEvent;
import unnamed.VideoListChangedEvent;
import unnamed.ScreenShotFailedEvent;
import unnamed.ScreenRecorder;
import unnamed.NotificationHelper;
import unnamed.ScreenShotManager;
import unnamed.AsyncTask2;
import unnamed.DaoUtil;
import unnamed.FileUtil;
import unnamed.TaskExecutor;
import unnamed.VideoMerger;
import unnamed.RecorderManager;
import unnamed.ScreenUtils;
import unnamed.PreferenceHelper;
import unnamed.AppUtils;
import unnamed.VideoLoader;
import org.greenrobot.eventbus.EventBus;

/**
 * Clients obtain this instance through onBind; after startRecording, the recorder's listener
 * callbacks also write its state fields.
 */
public class ScreenRecordService extends Service {

    private static final String TAG = "ScreenRecordService";

    /**
     * Used as the preference default and as the fallback when an LG model asks for 60 fps.
     */
    private static int DEFAULT_FRAME_RATE = 30;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bits per second, which the log in prepareConfig prints as 5.
     */
    private static int DEFAULT_ENCODING_RATE = 5 * 1024 * 1024;
    /**
     * Read once when the class loads; prepareConfig checks it for the substring "LG".
     */
    private static String DEVICE_MODEL = Build.MODEL;

    /**
     * Created with the instance and returned unchanged by every onBind call.
     */
    IBinder binder = new LocalBinder(this);

    /**
     * Looper of the "service_thread" HandlerThread started in onCreate, so ServiceHandler messages
     * run off the main thread.
     */
    private Looper serviceLooper;
    private ServiceHandler serviceHandler;

    /**
     * Runs the segment-merge task queued by message 2; created in onCreate and cancelled in
     * onDestroy.
     */
    private TaskExecutor taskExecutor;

    /**
     * When true, scanRecordedVideo returns at once, so no Video is stored. It is set by an empty
     * save directory or a recorder error, and cleared only by resetRecording.
     */
    private boolean skipMediaScan;
    private MediaProjection mediaProjection;

    private String saveDirectory;
    /**
     * The directory and the file name are joined with no separator added. After a successful
     * merge, this is replaced by the merged file's path.
     */
    private String outputFilePath;
    private String outputFileName;

    /**
     * Requested video size, frame rate and bit rate; prepareConfig and adaptResolution adjust
     * these before the encoder check.
     */
    private int videoWidth;
    private int videoHeight;
    private int frameRate;
    private int encodingRate;
    /**
     * Wall-clock times in milliseconds, where zero means unset. Each new pause or resume
     * overwrites the previous one, and the scan callback combines them into the recorded duration.
     */
    private long startTimeMillis;
    private long stopTimeMillis;
    private long resumeTimeMillis;
    private long pauseTimeMillis;
    private int dpi;

    private ScreenRecorder screenRecorder = null;

    private int recordState = 1;

    /**
     * started stays true from startRecording until stopRecording or resetRecording; recordingFlag
     * tracks whether frames are currently being captured.
     */
    private boolean started = false;
    private boolean recordingFlag;
    /**
     * Screen bounds in the orientation current at recording start, used by prepareConfig to cap
     * the video size.
     */
    private int orientationWidth = 720;
    private int orientationHeight = 1280;
    /**
     * Screen size stored as if in portrait; the defaults apply until onCreate replaces them.
     */
    private int screenWidth = 720;
    private int screenHeight = 1280;
    /**
     * 0 for a wider-than-tall video and 1 otherwise; stored on the Video as a string.
     */
    private int orientation = 1;

    private List<Double> frameRateHistory = new ArrayList<>();
    private int frameCounter = 0;

    /**
     * Obtained lazily by startScreenCapture and dropped by releaseCapture.
     */
    private ScreenShotManager captureRecorder = null;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Clearing the field makes the next startScreenCapture fetch the manager again.
     */
    public void releaseCapture() {
        if (captureRecorder != null) {
            captureRecorder.release();
            captureRecorder = null;
        }
    }

    /**
     * Lets a client in the same process reach the service object directly rather than through IPC.
     */
    public class LocalBinder extends Binder {

        ScreenRecordService service;

        public LocalBinder(ScreenRecordService service) {
            this.service = service;
        }

        public ScreenRecordService getService() {
            return service;
        }
    }

    /**
     * Non-static inner class, so each instance holds the service. checkEncoderParameters rewrites
     * its fields in place rather than copying them.
     */
    public class ParameterConfig {

        public File outputFile;
        public int width;
        public int height;
        public int frameRate;
        public int bitRate;
        public int dpi;

        ParameterConfig(File outputFile, int width, int height, int frameRate, int bitRate, int dpi) {
            this.outputFile = outputFile;
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.bitRate = bitRate;
            this.dpi = dpi;
        }

        @Override
        public String toString() {
            return "ParameterConfig{" +
                    "mOutFile=" + outputFile +
                    ", mWidth=" + width +
                    ", mHeight=" + height +
                    ", mFrameRate=" + frameRate +
                    ", mEncodingRate=" + bitRate +
                    ", mDpi=" + dpi +
                    '}';
        }
    }

    /**
     * Walks the platform codec list in order and returns the first encoder that lists the MIME
     * type, compared ignoring case. Returns null when no encoder matches.
     */
    private MediaCodecInfo findEncoder(String mimeType) {
        int mediaCodecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < mediaCodecCount; ++i) {
            MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!mediaCodecInfo.isEncoder()) {
                continue;
            }
            String[] supportTypes = mediaCodecInfo.getSupportedTypes();
            for (String aSupportType : supportTypes) {
                if (aSupportType.equalsIgnoreCase(mimeType)) {
                    return mediaCodecInfo;
                }
            }
        }
        return null;
    }

    /**
     * Returns the same config object. When no encoder is found, or the capability queries throw,
     * the fields are left as given, because they are written only after every value has been
     * computed.
     */
    public ParameterConfig checkEncoderParameters(String mimeType, ParameterConfig parameterConfig) {
        MediaCodecInfo mediaCodecInfo = this.findEncoder(mimeType);
        if (mediaCodecInfo != null) {
            int width, height, frameRate, encodingRate;
            try {
                MediaCodecInfo.VideoCapabilities videoCapabilities = mediaCodecInfo.getCapabilitiesForType(mimeType)
                        .getVideoCapabilities();
                Range<Integer> encodingRateRange = videoCapabilities.getBitrateRange();
                Range<Integer> frameRateRange = videoCapabilities.getSupportedFrameRates();

                // For example, 60 requested against an encoder maximum of 30 gives 30.
                frameRate = Math.min(parameterConfig.frameRate, frameRateRange.getUpper());

                encodingRate = parameterConfig.bitRate;
                // A rate at or above the maximum drops to two thirds of it, for example a maximum
                // of 60,000,000 gives 40,000,000. A rate below the maximum is kept unchanged.
                if (parameterConfig.bitRate >= encodingRateRange.getUpper()) {
                    encodingRate = encodingRateRange.getUpper() * 2 / 3;
                }
                width = parameterConfig.width;
                height = parameterConfig.height;

                if (!videoCapabilities.isSizeSupported(width, height)) {
                    // Rounds each side up to a multiple of 16, for example 1080 becomes 1088 while
                    // 720 stays 720.
                    width = ((width + 15) & (~15));
                    height = ((height + 15) & (~15));
                    // The aspect ratio is taken after rounding and is used to rebuild whichever
                    // side gets clamped next.
                    float tempRef = width * 1.0f / height;
                    //Determine if width is supported
                    if (!videoCapabilities.getSupportedWidths().contains(width)) {
                        // When the rounded width exceeds the encoder's width range, the widest
                        // supported width is used, floored to 16, and the height is derived from
                        // the aspect ratio and rounded up to 16.
                        width = videoCapabilities.getSupportedWidths().getUpper();
                        width = width & (~15);
                        height = (int) (width / tempRef);
                        height = height + 15;
                        height = height & (~15);
                    }
                    //Take the largest supported height for this width and fit the width to it
                    Range<Integer> heightRangeTmp = videoCapabilities.getSupportedHeightsFor(width);
                    height = heightRangeTmp.getUpper();
                    height = height & (~15);
                    width = (int) (height * tempRef);
                    width = width + 15;
                    width = width & (~15);
                    width = Math.min(width, videoCapabilities.getSupportedWidthsFor(height).getUpper());
                    width = width & (~15);
                }
                // The frame rate is clamped a second time, because the allowed rate depends on the
                // final size.
                frameRate = Math.min(frameRate, videoCapabilities.getSupportedFrameRatesFor(width, height).getUpper().intValue());
                // These checks are only logged; the config receives the computed values either
                // way.
                boolean sizeAndRateSupported = videoCapabilities.areSizeAndRateSupported(width, height, frameRate);
                Log.d(TAG, "areSizeAndRateSupported = " + sizeAndRateSupported);
                boolean sizeSupported = videoCapabilities.isSizeSupported(width, height);
                Log.d(TAG, "isSizeSupported = " + sizeSupported);

                parameterConfig.frameRate = frameRate;
                parameterConfig.bitRate = encodingRate;
                parameterConfig.width = width;
                parameterConfig.height = height;
                // Saves the values actually used as one string, shaped like
                // real_record_w_720_h_1280_fr_30_er_5242880.
                PreferenceHelper.putPreference(getApplicationContext(), "pref_record_info", new StringBuffer()
                        .append("real_record_w_")
                        .append(width)
                        .append("_h_")
                        .append(height)
                        .append("_fr_")
                        .append(frameRate)
                        .append("_er_")
                        .append(encodingRate)
                        .toString());
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d(TAG, "checkParameter exception = " + ex.toString());
            }
        }
        Log.d(TAG, "config = " + parameterConfig.toString());
        return parameterConfig;
    }

    /**
     * Must be called before startRecording or startScreenCapture; while it is null, both post a
     * failure event instead.
     */
    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean getRecordingFlag() {
        return recordingFlag;
    }

    /**
     * Returns false, posting PermissionDeniedEvent, when there is no projection. Returns false
     * when a recording is already running, and true once the recorder has been started.
     */
    public boolean startRecording() {
        if (mediaProjection == null) {
            EventBus.getDefault().post(new PermissionDeniedEvent());
            return false;
        }
        if (started) {
            return false;
        }
        ParameterConfig parameterConfig = prepareConfig();

        screenRecorder = ScreenRecorder.getInstance(getApplicationContext());

        screenRecorder.setConfig(parameterConfig);
        screenRecorder.setProjection(mediaProjection);
        // Each callback mirrors the recorder's state into recordingFlag and posts an EventBus
        // event for the UI.
        screenRecorder.setListener(new ScreenRecorder.RecordListener() {
            @Override
            public void onStart() {
                setStarted(true);
                setRecordingFlag(true);
                EventBus.getDefault().post(new RecordingStartEvent());
            }

            @Override
            public void onFinish(ArrayList<String> tempFiles, String destPath) {
                setRecordingFlag(false);
                setStopTimeMillis(System.currentTimeMillis());
                EventBus.getDefault().post(new RecordingStopEvent());
                // onFinish does not merge here; it passes the segment paths and target path to
                // message 2 under the keys temp_file and out_file.
                Message msg = serviceHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("temp_file", tempFiles);
                bundle.putString("out_file", destPath);
                msg.what = 2;
                msg.setData(bundle);
                serviceHandler.sendMessage(msg);
            }

            @Override
            public void onResume() {
                setRecordingFlag(false);
                BooleanHolder booleanHolder = new BooleanHolder();
                booleanHolder.setEnabled(false);
                EventBus.getDefault().post(booleanHolder);
            }

            @Override
            public void onError() {
                // Marks the output as unusable, so the later scan stores nothing.
                skipMediaScan = true;
                setRecordingFlag(false);
                EventBus.getDefault().post(new PermissionDeniedEvent());
            }

            @Override
            public void onPause() {
                setRecordingFlag(true);
                BooleanHolder booleanHolder = new BooleanHolder();
                booleanHolder.setEnabled(true);
                EventBus.getDefault().post(booleanHolder);
            }
        });
        screenRecorder.start();
        // Set right away, not only in onStart, so a second call returns false even before the
        // recorder reports.
        started = true;

        // Removing first leaves only one free-space check pending; the check then re-queues itself
        // every 10 seconds.
        if (serviceHandler != null && serviceHandler.hasMessages(3)) {
            serviceHandler.removeMessages(3);
        }
        serviceHandler.sendEmptyMessageDelayed(3, 10 * 1000);

        // Taken after the recorder start call, and used as the base of the duration computed in
        // the scan callback.
        startTimeMillis = System.currentTimeMillis();
        return true;
    }

    /**
     * When nothing has started, returns the current flag and does nothing else. Otherwise resumes
     * the recorder and records the resume time.
     */
    public boolean resumeRecording() {
        if (!started) {
            return recordingFlag;
        }
        if (screenRecorder != null) {
            screenRecorder.resume();
        }
        recordingFlag = true;
        resumeTimeMillis = System.currentTimeMillis();
        return recordingFlag;
    }

    /**
     * Only asks the recorder to stop. The merge, scan and completed screen follow later from
     * onFinish. Returns false when no recording was started.
     */
    public boolean stopRecording() {
        if (!started) {
            return false;
        }
        if (screenRecorder != null) {
            screenRecorder.stop();
        }

        if (serviceHandler != null && serviceHandler.hasMessages(3)) {
            serviceHandler.removeMessages(3);
        }

        started = false;
        recordingFlag = false;
        stopTimeMillis = System.currentTimeMillis();
        return true;
    }

    /**
     * Does nothing unless frames are being captured; otherwise pauses the recorder and stores the
     * pause time.
     */
    public void pauseRecording() {
        if (!recordingFlag) {
            return;
        }
        if (screenRecorder != null) {
            screenRecorder.pause();
        }
        recordingFlag = false;
        pauseTimeMillis = System.currentTimeMillis();
    }

    /**
     * Returns the service to its idle state. Clearing skipMediaScan here lets the next recording
     * be scanned again.
     */
    public void resetRecording() {
        if (screenRecorder != null) {
            screenRecorder.release();
        }
        if (serviceHandler != null && serviceHandler.hasMessages(3)) {
            serviceHandler.removeMessages(3);
        }
        skipMediaScan = false;
        started = false;
        recordingFlag = false;
        startTimeMillis = 0;
        stopTimeMillis = 0;
        resumeTimeMillis = 0;
        pauseTimeMillis = 0;
        outputFileName = "";
        orientation = 1;
        frameRateHistory.clear();
    }

    /**
     * Computes the requested parameters from the preferences and the screen, then clamps them to
     * the AVC encoder. The file name is the current local time in yyyyMMdd_HHmmss form plus .mp4.
     */
    private ParameterConfig prepareConfig() {
        saveDirectory = FileUtil.getVideoDir(getApplicationContext());
        // Recording still goes ahead with an empty directory; only the media scan is skipped.
        if (TextUtils.isEmpty(saveDirectory)) {
            skipMediaScan = true;
        }
        outputFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").
                format(new Date()) + ".mp4";
        outputFilePath = saveDirectory + outputFileName;

        videoWidth = (Integer) PreferenceHelper.getPreference(getApplicationContext(), "pref_video_resolution_width_key", 720);
        videoHeight = (Integer) PreferenceHelper.getPreference(getApplicationContext(), "pref_video_resolution_height_key", 1280);

        // In landscape both the screen bounds and the preferred size are swapped, so a 720x1280
        // preference becomes 1280x720.
        if (ScreenUtils.isLandscape(getApplicationContext())) {
            orientationWidth = screenHeight;
            orientationHeight = screenWidth;
            int tempWidth = videoHeight;
            videoHeight = videoWidth;
            videoWidth = tempWidth;
            PreferenceHelper.putPreference(getApplicationContext(), "pref_start_screen_orientation", Configuration.ORIENTATION_LANDSCAPE);
        } else {
            PreferenceHelper.putPreference(getApplicationContext(), "pref_start_screen_orientation", Configuration.ORIENTATION_PORTRAIT);
            orientationWidth = screenWidth;
            orientationHeight = screenHeight;
        }
        // Caps each side at the screen, for example a 1080x1920 preference on a 720x1280 screen
        // gives 720x1280.
        if (videoWidth > orientationWidth) {
            videoWidth = orientationWidth;
        }
        if (videoHeight > orientationHeight) {
            videoHeight = orientationHeight;
        }
        frameRate = (Integer) PreferenceHelper.getPreference(getApplicationContext(), "pref_video_frame_key", DEFAULT_FRAME_RATE);
        encodingRate = (Integer) PreferenceHelper.getPreference(getApplicationContext(), "pref_video_quality_key", DEFAULT_ENCODING_RATE);
        dpi = ScreenUtils.getDensityDpi(getApplicationContext());
        // LG models asking for 60 fps are reduced to 30.
        if (!TextUtils.isEmpty(DEVICE_MODEL) && (DEVICE_MODEL.contains("LG") && frameRate == 60)) {
            frameRate = DEFAULT_FRAME_RATE;
        }
        orientation = videoWidth > videoHeight ? 0 : 1;
        startTimeMillis = 0;
        stopTimeMillis = 0;
        resumeTimeMillis = 0;
        pauseTimeMillis = 0;
        Log.d(TAG, "mSavePath = " + saveDirectory);
        Log.d(TAG, "mFilePath = " + outputFilePath);

        Log.d(TAG, "mWidth = " + videoWidth + "   mHeight = " + videoHeight);

        Log.d(TAG, "mFrameRate = " + frameRate + "   mEncodingRate = " + (encodingRate / (1024 * 1024)));
        adaptResolution();
        return checkEncoderParameters(MediaFormat.MIMETYPE_VIDEO_AVC, new
                ParameterConfig(new File(outputFilePath), videoWidth, videoHeight, frameRate, encodingRate, dpi));
    }

    /**
     * Recomputes the longer video side from the shorter one using the screen's aspect ratio, then
     * rounds both up to multiples of 16. For example, on a 1080x2340 screen a 720-wide portrait
     * video gets 720 * 2.1667 = 1560, rounded up to 1568.
     */
    private void adaptResolution() {
        int maxScreenVal = Math.max(screenWidth, screenHeight);
        int minScreenVal = Math.min(screenWidth, screenHeight);
        float ratio = maxScreenVal * 1.0f / minScreenVal;
        if (videoWidth >= videoHeight) {
            videoWidth = (int) (ratio * videoHeight);
        } else {
            videoHeight = (int) (ratio * videoWidth);
        }
        videoWidth = videoWidth + 15;
        videoWidth = videoWidth & (~15);
        videoHeight = videoHeight + 15;
        videoHeight = videoHeight & (~15);
        Log.d(TAG, "adaptationResolution : mWidth = " + videoWidth + "   height = " + videoHeight);
    }

    /**
     * Shows the record tip through message 4 and asks the media scanner to index the output file.
     * The callback builds and stores the Video, posts events and opens the completed screen.
     */
    private void scanRecordedVideo() {
        if (skipMediaScan || TextUtils.isEmpty(outputFilePath)) {
            return;
        }
        if (serviceHandler != null) {
            serviceHandler.sendEmptyMessage(4);
        }

        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputFilePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Video video = VideoLoader.getInstance(getApplicationContext())
                                .loadVideo(uri);
                        if (video == null) {
                            return;
                        }
                        video.orientation = String.valueOf(orientation);
                        video.name = outputFileName;
                        video.type = "video";
                        video.selectState = 0;
                        video.editState = 0;

                        // For example, start 1,000, pause 11,000, resume 21,000 and stop 41,000
                        // give 10,000 plus 20,000, which is 30,000 ms.
                        if (pauseTimeMillis == 0) {
                            resumeTimeMillis = 0;
                        } else if (resumeTimeMillis < pauseTimeMillis) {
                            resumeTimeMillis = stopTimeMillis;
                        }
                        // The recorded time is start to pause plus resume to stop. When there was
                        // never a pause, both are zero, so the sum reduces to stop minus start,
                        // e.g. start 1,000 and stop 61,000 give 60,000 ms; a stop while paused
                        // counts as the resume. This value is used only when the loader reports
                        // a zero duration.
                        long recordedMillis = (pauseTimeMillis - startTimeMillis) +
                                (stopTimeMillis - resumeTimeMillis);
                        if (video.duration == 0) {
                            // The cast keeps only the low 32 bits, which holds millisecond
                            // durations up to about 24.8 days.
                            video.duration = (int) recordedMillis;
                        }
                        // A failed insert only closes the tip through message 5; the completed
                        // event and the completed screen still follow.
                        boolean success = DaoUtil.insertVideo(getApplicationContext(), video);
                        if (success) {
                            EventBus.getDefault().post(new RefreshVideoEvent());
                            EventBus.getDefault().post(new VideoListChangedEvent());
                        } else {
                            serviceHandler.sendEmptyMessage(5);
                        }
                        EventBus.getDefault().post(new RecordingCompletedEvent());
                        showRecordingCompleted(video);
                    }
                });
    }

    /**
     * Reached from the merge task once the merged file exists.
     */
    void onRecordingStopped() {
        scanRecordedVideo();
    }

    void showRecordingCompleted(Video video) {
        openCompletedActivity(video);
    }

    /**
     * Closes the record tip first. FLAG_ACTIVITY_NEW_TASK is needed because the activity is
     * started from a service context rather than from an activity.
     */
    private void openCompletedActivity(Video video) {
        if (serviceHandler != null) {
            serviceHandler.sendEmptyMessage(5);
        }
        Intent intent = new Intent();
        intent.setClass(ScreenRecordService.this, RecordingCompletedActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("video", video);
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ScreenUtils.updateOrientation(getApplicationContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationHelper.getInstance(ScreenRecordService.this).showNotification();
        HandlerThread thread = new HandlerThread("service_thread",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);

        if (serviceHandler != null) {
            serviceHandler.sendEmptyMessage(0);
        }

        started = false;
        boolean isLandscape = ScreenUtils.isLandscape(getApplicationContext());
        if (isLandscape) {
            screenHeight = ScreenUtils.getScreenWidth(getApplicationContext());
            screenWidth = ScreenUtils.getScreenHeight(getApplicationContext());
        } else {
            screenWidth = ScreenUtils.getScreenWidth(getApplicationContext());
            screenHeight = ScreenUtils.getScreenHeight(getApplicationContext());
        }
        taskExecutor = new TaskExecutor(1, 5, 10);
    }

    /**
     * Runs on service_thread. Codes 0 to 5 are the hourly tick, open completed screen, merge
     * segments, free-space check, show tip and close tip.
     */
    final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // hourly self-rescheduling tick
                case 0:
                    serviceHandler.sendEmptyMessageDelayed(0, 60 * 60 * 1000);
                    break;
                // open the completed screen for the given video
                case 1:
                    Video video = (Video) msg.obj;
                    openCompletedActivity(video);
                    break;
                // merge the recorded segments into the output file
                case 2:
                    // Without the bundle there are no segment paths, so the merge is skipped.
                    Bundle bundle = msg.getData();
                    if (bundle == null) {
                        return;
                    }
                    ArrayList<String> tempFiles = bundle.getStringArrayList("temp_file");
                    String outFile = bundle.getString("out_file");

                    AsyncTask2<Void, Void, String> mergeTask = new AsyncTask2<Void, Void, String>() {
                        @Override
                        public String doInBackground(Void... params) {
                            boolean success = VideoMerger.mergeVideos(tempFiles,
                                    outFile);
                            if (!success) {
                                return null;
                            }
                            return outFile;
                        }

                        @Override
                        public void onPostExecute(String filePath) {
                            // A failed merge returns null, so no scan happens and no completed
                            // screen appears.
                            if (!TextUtils.isEmpty(filePath)) {
                                setOutputFilePath(filePath);
                                onRecordingStopped();
                            }
                            super.onPostExecute(filePath);
                        }
                    };
                    // The merge task is built before this check but only submitted when the
                    // executor exists.
                    if (taskExecutor == null) {
                        return;
                    }
                    taskExecutor.execute(mergeTask);
                    break;
                // stop recording when 100 MB or less is left, otherwise check again in 10 s
                case 3:
                    long remainSpace = FileUtil.getAvailableSize();
                    // For example, 104,857,600 free bytes is 100 MB, which triggers the stop.
                    long mbRemainSpace = remainSpace / (1024 * 1024);
                    if (mbRemainSpace <= 100) {
                        RecorderManager.getInstance(getApplicationContext())
                                .dismissOverlay(getApplicationContext());
                        RecorderManager.getInstance(getApplicationContext()).stopScreenRecord();
                        serviceHandler.removeMessages(3);
                        break;
                    }
                    // Removing first keeps at most one pending check in the queue.
                    serviceHandler.removeMessages(3);
                    serviceHandler.sendEmptyMessageDelayed(3, 10 * 1000);
                    break;
                // Show the record tip overlay during the media scan.
                case 4:
                    OverlayManager.getInstance(getApplicationContext()).showRecordTip();
                    break;
                // Close the record tip overlay.
                case 5:
                    OverlayManager.getInstance(getApplicationContext()).closeRecordTip();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (serviceHandler != null) {
            serviceHandler.removeCallbacksAndMessages(null);
        }
        if (serviceLooper != null) {
            serviceLooper.quit();
        }
        if (taskExecutor != null) {
            taskExecutor.cancelAll(true);
        }
        if (serviceHandler != null && serviceHandler.hasMessages(3)) {
            serviceHandler.removeMessages(3);
        }
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(1000, NotificationHelper.getInstance(getApplicationContext()).getNotification());
        AppUtils.startWakeUpAlarm(getApplicationContext());
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d(TAG, "onTrimMemory()  level = " + level);
        if (level == TRIM_MEMORY_COMPLETE) {
            RecorderManager.getInstance(getApplicationContext()).stopScreenRecord();
        }
    }

    /**
     * Posts ScreenShotFailedEvent when there is no projection. The projection is set on every
     * call, so the manager always uses the latest one.
     */
    public void startScreenCapture() {
        if (mediaProjection == null) {
            EventBus.getDefault().post(new ScreenShotFailedEvent());
            return;
        }
        if (captureRecorder == null) {
            captureRecorder = ScreenShotManager.getInstance(getApplicationContext());
        }
        captureRecorder.setMediaProjection(mediaProjection);
        captureRecorder.takeScreenshot();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * These setters return the value they stored and let the recorder callbacks update the
     * service's state.
     */
    boolean setRecordingFlag(boolean recordingFlag) {
        this.recordingFlag = recordingFlag;
        return recordingFlag;
    }

    boolean setStarted(boolean started) {
        this.started = started;
        return started;
    }

    long setStopTimeMillis(long stopTimeMillis) {
        this.stopTimeMillis = stopTimeMillis;
        return stopTimeMillis;
    }

    String setOutputFilePath(String outputFilePath) {
        this.outputFilePath = outputFilePath;
        return outputFilePath;
    }
}
