/*
 * Shows a prompt that asks for screen-capture consent and hands the outcome to RecorderManager.
 * The confirm button checks the runtime permissions needed for the record type from the launch
 * intent, then either shows a permission dialog or starts the system capture intent; back starts
 * the same capture request. onActivityResult keeps a successful result code and data in fields,
 * and the overridden finish() forwards them, or a cancel, through sendPermissionResult. A receiver
 * for ACTION_CLOSE_SYSTEM_DIALOGS ends the screen when the home key is pressed. onDestroy resets
 * the float window when the capture dialog came back quickly with no projection.
 */
package com.telrovik.screenrecorder.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.screen3recorder.me.R;

import unnamed.FloatWindowManager;
import unnamed.PermissionUtils;
import unnamed.RecorderManager;
import unnamed.PreferenceHelper;

public class ScreenRecordPermissionPromptActivity extends Activity {

    /**
     * Intent返回结果
     */
    private Intent resultData = null;
    /**
     * 返回结果码
     */
    private int resultCode = 0;
    /**
     * Projection Manager
     */
    private MediaProjectionManager projectionManager;
    /**
     * 请求指定Intent 的时间 单位ms
     */
    private long requestTime = 0;
    /**
     * 确保仅发送一次receiver
     */
    private boolean resultHandled = false;
    /**
     * 录屏类型
     */
    private int recordType;
    /**
     * home键receiver
     */
    private HomeKeyReceiver receiver;
    /**
     * Read from the launch extra "in_order_to_live", copied into every result Intent, and cleared
     * in onDestroy.
     */
    private boolean inOrderToLive = false;
    /**
     * Built lazily by showPermissionDialog on first use and reused on later calls.
     */
    private AlertDialog permissionDialog;

    /**
     * The result is sent before super.finish(), so every exit that goes through finish reports to
     * RecorderManager first. This covers a capture result, the home key and any other caller.
     */
    @Override
    public void finish() {
        sendResultOnFinish();
        super.finish();
    }

    /**
     * Called by HomeKeyReceiver just before it finishes the activity; the work is done in
     * hideFloatWindow.
     */
    void resetRecordState() {
        hideFloatWindow();
    }

    /**
     * 若面板隐藏了，是由于 用户选择开启录屏，　Result此时返回失败，需要悬浮控制面板重新显示
     * mediaProjection不为null 表示数据有效
     */
    private void hideFloatIfQuickExit() {

        // The check fires only when the capture intent was requested under 800 ms ago and
        // RecorderManager holds no projection. For example, a request at t followed by destroy at
        // t+500 ms with no projection resets the window, while t+900 ms does not. If no request
        // was made, requestTime is 0, so the difference is huge and nothing happens.
        if (System.currentTimeMillis() - this.requestTime < 800 &&
                !RecorderManager.getInstance(getApplicationContext()).hasMediaProjection()) {
            hideFloatWindow();
        }
    }

    /**
     * Stops the record service and then unbinds from it through RecorderManager. After that it
     * sets the float view to VISIBLE, but only if the preference below is true.
     */
    private void hideFloatWindow() {
        RecorderManager.getInstance(getApplicationContext()).stopRecordService();

        RecorderManager.getInstance(getApplicationContext()).unbindRecordService();

        // The cast needs a Boolean under "pref_hide_suspension_key". The float view is made
        // visible only when that preference is true.
        if ((boolean) PreferenceHelper.getPreference(getApplicationContext(), "pref_hide_suspension_key", false)) {

            FloatWindowManager.getInstance(getApplicationContext()).setFloatViewVisibility(View.VISIBLE);
        }
    }

    /**
     * 结束时，发送Intent返回结果
     * 状态键值为Activity Result Code
     */
    private void sendResultOnFinish() {
        // Once a successful result has been sent, the flag stops later finish calls from sending
        // it again.
        if (!this.resultHandled) {
            // Both conditions are needed. A RESULT_OK that arrives with null data is reported as
            // RESULT_CANCELED with no data.
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                this.resultHandled = true;
                sendPermissionResult(resultCode, resultData);

            } else {
                sendPermissionResult(Activity.RESULT_CANCELED, null);
            }
        }
    }

    /**
     * 发送权限获取结果
     *
     * @param resultCode 结果码
     * @param data       结果Intent
     */
    private void sendPermissionResult(int resultCode, Intent data) {
        // The action string and the extras "data", "result_code" and "in_order_to_live" are what
        // handlePermissionResult receives. "data" is null on the cancel path.
        Intent intent = new Intent();
        intent.setAction("screen.recorder.SCREEN_RECORD_PERMISSION");
        intent.putExtra("data", data);
        intent.putExtra("result_code", resultCode);
        intent.putExtra("in_order_to_live", this.inOrderToLive);
        RecorderManager.getInstance(getApplicationContext()).handlePermissionResult(getApplicationContext(), intent);
    }

    /**
     * 请求录屏授权
     */
    private void requestScreenCapture() {
        try {
            // Stamped before the system dialog opens so that hideFloatIfQuickExit can measure how
            // fast the activity closed.
            this.requestTime = System.currentTimeMillis();
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent captureIntent = projectionManager.createScreenCaptureIntent();
            // Request code 1002 is the only code onActivityResult stores a result for.
            startActivityForResult(captureIntent, 1002);
        } catch (Exception e) {
            // If the service lookup or the intent creation throws, the user gets a toast and the
            // activity stays open.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.tip_device_not_support), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 处理权限授权结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Fields change only for code 1002 with RESULT_OK and non-null data. Otherwise they keep
        // their earlier values, which start as 0 and null, and the activity still finishes.
        if (requestCode == 1002) {
            if (resultCode == RESULT_OK && data != null) {
                this.resultData = data;
                this.resultCode = resultCode;
            }
        }
        // RESULT_OK is set no matter what the outcome was; resultData may still be null here.
        setResult(RESULT_OK, resultData);
        // The overridden finish() is what forwards the stored result to RecorderManager.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after finish has already sent the result. It then removes the receiver that
        // onCreate registered.
        hideFloatIfQuickExit();
        unregisterHomeKeyReceiver();
        this.inOrderToLive = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * 复写back，请求录屏，不关闭面板
     */
    @Override
    public void onBackPressed() {
        // Back does not close the screen; it opens the system capture request instead.
        requestScreenCapture();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_record_permission_prompt);
        // Paired with unregisterHomeKeyReceiver in onDestroy.
        registerHomeKeyReceiver();
        Intent intent = getIntent();
        if (intent != null) {
            // When the extras are missing, these default to false and to record type 0.
            this.inOrderToLive = intent.getBooleanExtra("in_order_to_live", false);
            recordType = intent.getIntExtra("record_type", 0);
        }

        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                /** 因原生系统不同，因此请求授权时，先确保根据录屏类型m添加授权*/
                switch (recordType) {
                    // Type 0 needs audio and both storage permissions. If any one is missing, the
                    // explanation dialog opens instead of the capture request.
                    case 0:
                        if (!PermissionUtils.hasPermissions(ScreenRecordPermissionPromptActivity.this, new String[]{
                                Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE})) {

                            showPermissionDialog();


                        } else {
                            requestScreenCapture();
                        }
                        break;
                    // Type 1 needs only storage. If that is missing, the tap does nothing; any
                    // other record type also does nothing.
                    case 1://需要有读写存储权限
                        if (PermissionUtils.hasPermissions(ScreenRecordPermissionPromptActivity.this, new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE})) {

                            requestScreenCapture();
                        }
                }
            }
        });
    }

    private void showPermissionDialog() {

        // The dialog and its click handler are created once; later calls only show it again.
        if (this.permissionDialog == null) {

            View permissionRequest = View.inflate(getApplicationContext(), R.layout.permission_request, null);
            // If inflation yields null, no dialog is shown.
            if (permissionRequest == null) return;

            View title = permissionRequest.findViewById(R.id.tv_title);
            View content = permissionRequest.findViewById(R.id.tv_desc);
            View done = permissionRequest.findViewById(R.id.tv_grant);

            ((TextView) title).setText(getString(R.string.request_permission_record_dialog_title));
            ((TextView) content).setText(getString(R.string.request_permission_record_dialog_des));
            ((TextView) done).setText(getString(R.string.request_permission_record_dialog_grant));

            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Closes the dialog first. The "pref_record_key" preference then picks between
                    // showing a tip and requesting all three permissions under request code 5.
                    permissionDialog.cancel();

                    boolean hasAssist = (boolean) PreferenceHelper.getPreference(getApplicationContext(), "pref_record_key", false);

                    if (hasAssist) {
                        PermissionUtils.showPermissionTip(ScreenRecordPermissionPromptActivity.this, getString(R.string.request_permission_record_dialog_des));
                    } else {

                        String[] permissions = new String[]{
                                Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        };

                        PermissionUtils.requestPermissions(ScreenRecordPermissionPromptActivity.this, 5, permissions);
                    }
                }
            });

            // Built with the activity itself as the context and the activity_dialog style.
            this.permissionDialog = PermissionUtils.createDialog(this, permissionRequest, R.style.activity_dialog);
        }

        this.permissionDialog.show();
    }


    /**
     * 用于监听Home键的receiver
     */
    private void registerHomeKeyReceiver() {
        // An existing receiver object is reused, but it is registered again on every call.
        if (this.receiver == null) this.receiver = new HomeKeyReceiver(this);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(receiver, filter);
    }

    private void unregisterHomeKeyReceiver() {
        // The null check keeps unregisterReceiver from being called with no receiver.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * 监听Home键receiver
     */
    class HomeKeyReceiver extends BroadcastReceiver {

        /**
         * The extra key and the value that the receiver compares against the system's
         * close-dialogs broadcast.
         */
        final String SYSTEM_REASON = "reason";
        final String SYSTEM_HOME_KEY = "homekey";

        /**
         * The activity argument is unused; as an inner class, the receiver reaches the outer
         * activity directly.
         */
        HomeKeyReceiver(ScreenRecordPermissionPromptActivity activity) {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                // Only the reason "homekey" resets the record state and closes the screen. An
                // empty reason or any other reason is ignored.
                if (!TextUtils.isEmpty(reason)) {
                    if (SYSTEM_HOME_KEY.equals(reason)) {
                        resetRecordState();
                        finish();
                    }
                }
            }
        }
    }
}
