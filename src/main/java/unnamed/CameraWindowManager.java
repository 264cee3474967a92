/*
 * Shows the camera preview in a floating overlay window that can be dragged, resized, switched or
 * closed. A single instance, created by the first getInstance call with that call's context, owns
 * the window layout params. While the window is shown, it also owns a CameraOverlay holding a
 * CameraHandleLayout, whose TextureView feeds a SwitchableCameraPreview. Switching cameras,
 * closing the window and camera errors each post a CameraStateEvent and store pref_camera_opened.
 * hide clears all three objects so a later show rebuilds them.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.telrovik.screenrecorder.camera.CameraHandleLayout;
import com.telrovik.screenrecorder.camera.CameraOverlay;
import com.screen3recorder.me.R;

import org.greenrobot.eventbus.EventBus;

public class CameraWindowManager {

    private WindowManager windowManager;
    private Context context;
    private SwitchableCameraPreview cameraPreview;
    private CameraOverlay cameraOverlay;
    private LayoutParams layoutParams;
    /**
     * Singleton reference; it keeps the Context from the first getInstance call.
     */
    private static CameraWindowManager instance;
    private CameraHandleLayout cameraHandleLayout;
    private int overlayWidth;
    private int overlayHeight;

    /**
     * Both sides start from the same dimension resource, so the overlay opens square.
     */
    private CameraWindowManager(Context context) {
        this.context = context;
        this.overlayWidth = this.context.getResources().getDimensionPixelSize(R.dimen.sc_camera_preview_start_size);
        this.overlayHeight = this.context.getResources().getDimensionPixelSize(R.dimen.sc_camera_preview_start_size);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new LayoutParams();
        // The window never takes focus and passes outside touches on to other windows.
        // FLAG_LAYOUT_NO_LIMITS is added and then cleared at once, and DIM_BEHIND with dimAmount 0
        // dims nothing.
        layoutParams.flags = LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | LayoutParams.FLAG_NOT_TOUCH_MODAL
                | LayoutParams.FLAG_NOT_FOCUSABLE
                | LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.flags &= ~LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // Android O and later require TYPE_APPLICATION_OVERLAY for such windows; older versions
        // use the system error type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = LayoutParams.TYPE_SYSTEM_ERROR;
        }
        // Top-left gravity makes layoutParams.x and y offsets from the top-left corner, which
        // movePosition sets directly.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.width = overlayWidth;
        layoutParams.height = overlayHeight;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.dimAmount = 0.0F;
        layoutParams.alpha = 1.0F;
    }

    public static CameraWindowManager getInstance(Context context) {
        if (instance == null) {
            instance = new CameraWindowManager(context);
        }
        return instance;
    }

    /**
     * Does nothing while an overlay already exists. Otherwise it adds the window first, places the
     * handle layout inside it, and then binds a fresh preview to the handle's TextureView.
     */
    public void show() {
        if (cameraOverlay == null) {
            cameraOverlay = new CameraOverlay(context);
            cameraOverlay.setOnClickEvent(new CameraOverlay.OverlayListener() {
                @Override
                public void onConfigChange(Configuration newConfig){
                    if (cameraPreview != null) {
                        cameraPreview.setCameraDisplayOrientation(cameraPreview.cameraId, cameraPreview.camera);
                    }
                    int displayWidth = -1;
                    int displayHeight = -1;
                    if(cameraHandleLayout!=null){
                        displayWidth=cameraHandleLayout.getTextureViewW();
                        displayHeight=cameraHandleLayout.getTextureViewH();
                    }
                    if (null!=cameraPreview){
                        cameraPreview.configureTransform(ScreenUtils.getDisplayRotation(context), displayWidth, displayHeight);
                    }
                }

                @Override
                public void onRelease() {
                    if (null!=cameraHandleLayout){
                        cameraHandleLayout.setVisibilityCamera();
                    }
                }

                @Override
                public void onDrag(int action, int x, int y) {
                    // Only a move action moves the window. Other values are ignored.
                    if (action == MotionEvent.ACTION_MOVE) {
                        movePosition(x, y);
                    }
                }
            });
            windowManager.addView(cameraOverlay, layoutParams);

            cameraHandleLayout = new CameraHandleLayout(context);
            cameraOverlay.removeAllViews();
            cameraOverlay.addView(cameraHandleLayout);
            cameraHandleLayout.setOnClickEvent(new CameraHandleLayout.HandleListener() {
                @Override
                public void onSizeChanged(int w, int h) {
                    resize(w, h);
                }

                @Override
                public void onHandleAction(int action) {
                    switch (action) {
                        case 0:
                            if (cameraPreview != null) {
                                cameraPreview.switchCamera();
                                CameraStateEvent evt = new CameraStateEvent();
                                evt.enabled = true;
                                EventBus.getDefault().post(evt);
                                PreferenceHelper.putPreference(context, "pref_camera_opened", true);
                            }
                            break;
                        case 1:
                            hide();
                            CameraStateEvent closeEvent = new CameraStateEvent();
                            closeEvent.enabled = false;
                            EventBus.getDefault().post(closeEvent);
                            PreferenceHelper.putPreference(context, "pref_camera_opened", false);
                            break;
                        default:
                            break;
                    }

                }
            });
            // A leftover preview is destroyed before a new one replaces it.
            if (cameraPreview != null) {
                cameraPreview.destroy();
            }
            cameraPreview = new SwitchableCameraPreview(context);
            cameraPreview.setErrorListener(new BaseCameraPreview.OnCameraErrorListener() {
                @Override
                public void onError(int reason, int errorCode) {
                    hide();
                    CameraStateEvent evt = new CameraStateEvent();
                    evt.enabled = false;
                    EventBus.getDefault().post(evt);
                    PreferenceHelper.putPreference(context, "pref_camera_opened", false);
                    Toast.makeText(context, context.getString(R.string.setting_camera_no_permission_tip), Toast.LENGTH_SHORT).show();
                }
            });
            cameraPreview.setTextureView(cameraHandleLayout.getTextureView());
            // If the surface is already available, requestStart starts the preview and this call
            // returns at once because previewRunning is set. If not, both calls wait and
            // onSurfaceTextureAvailable starts the preview later.
            cameraPreview.requestStart();
            cameraPreview.startPreview();
        }
    }

    private void setPosition(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        updateView(cameraOverlay, layoutParams);
    }

    /**
     * Falls back to the system service if the stored manager is null. If updateViewLayout throws,
     * for example because the view is not attached, the view is added and updated again, and an
     * exception there propagates.
     */
    private void updateView(View v, WindowManager.LayoutParams ps) {
        if (v == null || ps == null) {
            return;
        }
        WindowManager wm = getWindowManager();
        if (wm == null) {
            try {
                wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            } catch (Exception e) {
            }
        }
        try {
            wm.updateViewLayout(v, ps);
        } catch (Exception e) {
            wm.addView(v, ps);
            wm.updateViewLayout(v, ps);
        }
    }

    void movePosition(int x, int y) {
        setPosition(x, y);
    }

    /**
     * Listeners are detached before teardown so no further callbacks reach this manager. The
     * finally block clears all three references even if removal fails, which is what lets show
     * build a new overlay.
     */
    public void hide() {
        try {
            if (cameraPreview != null) {
                cameraPreview.setErrorListener(null);
                cameraPreview.destroy();
            }
            if (cameraHandleLayout != null) {
                cameraHandleLayout.setOnClickEvent(null);
            }
            if (this.cameraOverlay != null && this.windowManager != null) {
                this.cameraOverlay.setOnClickEvent(null);
                this.windowManager.removeView(this.cameraOverlay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cameraPreview = null;
            cameraHandleLayout = null;
            cameraOverlay = null;
        }
    }

    /**
     * Changes only the window size; the handle layout reports the size it wants through
     * onSizeChanged.
     */
    private void setSize(int w, int h) {
        layoutParams.width = w;
        layoutParams.height = h;
        updateView(cameraOverlay, layoutParams);
    }

    private void resize(int w, int h) {
        setSize(w, h);
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    /**
     * Reflects the preview object, which show sets and hide clears.
     */
    public boolean isShowing() {
        return null != cameraPreview;
    }
}
