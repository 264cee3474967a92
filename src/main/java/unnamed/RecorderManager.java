/*
 * Coordinates the UI with ScreenRecordService for the whole process. It binds the service and
 * keeps the instance that RecordServiceConnection hands over. The capture grant and the
 * MediaProjection built from it live in static state. Progress goes out as EventBus posts:
 * ServiceConnectedEvent after binding, an IntHolder with the record type when capture may begin,
 * or a denial or failure event. Callers bind first, then call prepareScreenRecord, then start
 * recording or a screenshot once the service is set, and stop at the end.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.telrovik.screenrecorder.services.ScreenRecordService;
import com.telrovik.screenrecorder.ui.ScreenRecordPermissionPromptActivity;

import org.greenrobot.eventbus.EventBus;

public class RecorderManager {
    Context context;
    /**
     * Selects the failure event in handlePermissionResult: 0 posts PermissionDeniedEvent and 1
     * posts ScreenShotFailedEvent. It also travels as record_type and as the IntHolder value.
     */
    private int recordType;
    private boolean enabled;
    /**
     * Set only through onServiceConnected and cleared by the stop calls. The start, pause and
     * resume methods do nothing while it is null.
     */
    ScreenRecordService recordService = null;
    ServiceConnection serviceConnection = new RecordServiceConnection();

    /**
     * Static, so every caller shares one grant. Both fields are written only in
     * handlePermissionResult, and only for a result code of Activity.RESULT_OK with a
     * non-null data intent.
     */
    private static Intent permissionData;
    private static int resultCode;
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object.
     */
    private volatile static RecorderManager instance;
    private static final MediaProjectionHolder projectionHolder = new MediaProjectionHolder();
    private RecorderManager(Context context) {
        this.context = context;
        this.recordType = 0;
        this.enabled = true;
    }
    public static RecorderManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RecorderManager.class) {
                if (instance == null) {
                    // Keeps the application context, so the singleton never holds the Activity
                    // that first asked for it.
                    instance = new RecorderManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }
    public boolean getEnabled() {
        return this.enabled;
    }
    /**
     * Unbinding a connection that is not bound throws IllegalArgumentException, which is caught
     * and logged here.
     */
    public void unbindRecordService() {
        try {
            if (serviceConnection == null) {
                return;
            }
            this.context.unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * data must be non-null. A missing result_code reads as 0, which differs from
     * Activity.RESULT_OK (-1), so no grant is stored in that case.
     */
    public void handlePermissionResult(Context context, Intent data) {
        Bundle extras = data.getExtras();
        Log.d("RecorderManager", "analysisPermissionIntent() extras = " + extras);
        boolean isInOrderToLive = false;
        if (extras != null) {
            isInOrderToLive = extras.getBoolean("in_order_to_live", false);
            int code = extras.getInt("result_code");
            Intent permissionIntent = extras.getParcelable("data");
            if (code == Activity.RESULT_OK && null != permissionIntent) {
                permissionData = permissionIntent;
                resultCode = code;
                initMediaProjection(context);
            }
        }
        // Results flagged in_order_to_live post nothing. The success test reads the static grant,
        // so a denial that follows an earlier accepted grant still posts the IntHolder while a
        // projection exists. On failure, record types other than 0 and 1 post nothing.
        if (!isInOrderToLive) {
            if ((projectionHolder.projection != null) && (resultCode == Activity.RESULT_OK)) {
                IntHolder recordTypeHolder = new IntHolder();
                recordTypeHolder.setValue(recordType);
                EventBus.getDefault().post(recordTypeHolder);
            } else if (recordType == 0) {
                EventBus.getDefault().post(new PermissionDeniedEvent());
            } else if (recordType == 1) {
                EventBus.getDefault().post(new ScreenShotFailedEvent());
            }
        }
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }
    /**
     * Builds a new projection from the stored grant on every call and replaces the holder's. If
     * the call throws, or resultCode is other than Activity.RESULT_OK, null is stored.
     */
    private static MediaProjectionHolder initMediaProjection(Context context) {
        try {
            projectionHolder.projection = resultCode == Activity.RESULT_OK ? ((MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(resultCode, permissionData) : null;
        } catch (Exception e) {
            e.printStackTrace();
            projectionHolder.projection = null;
        }
        Log.d("RecorderManager", "getCustomMediaProjection() exit...   mediaProjection = " + projectionHolder.projection);
        return projectionHolder;
    }
    /**
     * Builds a fresh projection from the stored grant just before handing it to the service.
     */
    public void startScreenRecord() {
        Log.d("RecorderManager", "startScreenRecord()  enter...  recordService = " + recordService);
        if (recordService != null) {
            initMediaProjection(context);
            this.recordService.setMediaProjection(projectionHolder.projection);
            this.recordService.startRecording();
            Log.d("RecorderManager", "startScreenRecord()  exit...   ");
        }
    }
    public void startScreenShot() {
        Log.d("RecorderManager", "startScreenShot()  enter...  recordService = " + this.recordService);
        if (this.recordService == null) return;
        initMediaProjection(context);
        this.recordService.setMediaProjection(projectionHolder.projection);
        this.recordService.startScreenCapture();
        Log.d("RecorderManager", "startScreenShot()  exit...");
    }
    /**
     * Releases the capture but keeps the reference while the service is still recording, so later
     * stop, pause and resume calls still reach it.
     */
    public void detachRecordService() {
        if (this.recordService == null) return;
        this.recordService.releaseCapture();
        if (!this.recordService.isStarted()) {
            this.recordService = null;
        }
    }
    /**
     * With a projection already built, the IntHolder is posted at once. Otherwise the prompt
     * activity starts with NEW_TASK, which an application context needs. Any exception is logged
     * and posted as PermissionDeniedEvent.
     */
    public void prepareScreenRecord() {
        Log.d("RecorderManager", "prepareScreenRecord() enter...");
        try {
            if (hasMediaProjection()) {
                Log.d("RecorderManager", "prepareScreenRecord : 2");
                IntHolder recordTypeHolder = new IntHolder();
                recordTypeHolder.setValue(this.recordType);
                EventBus.getDefault().post(recordTypeHolder);
            } else {
                Log.d("RecorderManager", "prepareScreenRecord : 1");
                Intent permissionIntent = new Intent(context, ScreenRecordPermissionPromptActivity.class);
                permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                permissionIntent.putExtra("record_type", this.recordType);
                this.context.startActivity(permissionIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("RecorderManager", "Exception : " + e.toString());
            EventBus.getDefault().post(new PermissionDeniedEvent());
        }
        Log.d("RecorderManager", "prepareScreenRecord() exit...");
    }
    public boolean hasMediaProjection() {
        return (projectionHolder.projection != null);
    }
    /**
     * Drops the reference but keeps the binding. It differs from stopScreenRecord by calling
     * resetRecording.
     */
    public void stopRecordService() {
        if (this.recordService != null) {
            this.recordService.resetRecording();
            this.recordService = null;
        }
    }
    public void stopScreenRecord() {
        Log.d("RecorderManager", "stopScreenRecord()  enter...  recordService = " + this.recordService);
        if (recordService != null) {
            this.recordService.stopRecording();
            this.recordService = null;
            Log.d("RecorderManager", "stopScreenRecord()  exit...   ");
        }
    }
    public void resumeRecord() {
        Log.d("RecorderManager", "resumeRecord() enter... recordService = " + this.recordService);
        if (this.recordService != null) {
            this.recordService.resumeRecording();
            Log.d("RecorderManager", "resumeRecord() exit...");
        }
    }
    public void pauseScreenRecord() {
        Log.d("RecorderManager", "pauseScreenRecord() enter... recordService = " + this.recordService);
        if (this.recordService != null) {
            this.recordService.pauseRecording();
            Log.d("RecorderManager", "pauseScreenRecord() exit...");
        }
    }
    /**
     * Starts the service first when it is not running, so it outlives the binding, then binds with
     * BIND_AUTO_CREATE. Both calls use the stored application context rather than the argument.
     * The class-name literal must match ScreenRecordService for the check to work.
     */
    public void bindRecordService(Context context) {
        Intent recordService = new Intent();
        recordService.setClass(context, ScreenRecordService.class);
        recordService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!AppUtils.isServiceRunning(this.context, "com.telrovik.screenrecorder.services.ScreenRecordService")) {
            this.context.startService(recordService);
        }
        this.context.bindService(recordService, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    ScreenRecordService setRecordService(ScreenRecordService recordService) {
        this.recordService = recordService;
        return recordService;
    }
    class RecordServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only for a LocalBinder from the same process. The event tells
            // listeners that recordService is now set.
            setRecordService(((ScreenRecordService.LocalBinder) service).getService());
            EventBus.getDefault().post(new ServiceConnectedEvent());
        }
        /**
         * recordService is left unchanged when the connection drops.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
    public boolean isRecording() {
        if (recordService == null) return false;
        return this.recordService.isStarted();
    }
    public boolean isRecordingPaused() {
        if (recordService == null) return false;
        // Paused means started while the recording flag is cleared.
        return this.recordService.isStarted() && !this.recordService.getRecordingFlag();
    }
    public void dismissOverlay(Context context) {
        OverlayManager.getInstance(context).dismiss();
    }
    public static class MediaProjectionHolder {
        MediaProjection projection;
    }
}
