/*
 * Drives the android.hardware.Camera API to show a live preview on a TextureView and to count
 * incoming frames. Starting needs two conditions in either order: requestStart sets
 * previewRequested, and the TextureView listener sets surfaceTexture and surfaceReady; whichever
 * comes second calls startPreview. startPreview opens the camera, sets the display orientation,
 * binds the texture, and picks frame rate, preview size, format and focus. It then queues three
 * callback buffers that onPreviewFrame recycles. configureTransform scales the view so the rotated
 * preview keeps its shape, errors reach an optional OnCameraErrorListener as 101 or 102, and
 * releaseCamera and destroy undo this state.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BaseCameraPreview implements Camera.PreviewCallback, TextureView.SurfaceTextureListener {


    /**
     * Guards startPreview against opening a second camera. It is set before the camera opens and
     * cleared only by releaseCamera, so a failed start also blocks further starts until then.
     */
    protected boolean previewRunning;
    /**
     * previewRequested records that a caller wants the preview, and surfaceReady records that the
     * TextureView surface exists; startPreview also needs surfaceTexture to be non-null.
     */
    protected boolean previewRequested;
    protected boolean surfaceReady;
    protected OnPreviewStartedListener previewStartedListener;

    public interface OnPreviewStartedListener {

        public void onPreviewStarted();
    }

    private Context context;
    protected Camera.Parameters parameters = null;
    /**
     * Default rate, kept when the camera reports no supported rate at or below 25.
     */
    protected int previewFrameRate = 15;

    /**
     * Holds a facing constant that startPreview turns into the id passed to Camera.open. It starts
     * front-facing, and the constructor switches it to back-facing when isCameraSupported returns
     * false.
     */
    protected int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private TextureView textureView;
    protected SurfaceTexture surfaceTexture;

    protected int bufferSize = 2 * 1024;

    /**
     * Incremented once for each preview frame delivered to onPreviewFrame.
     */
    protected volatile long frameCount = 0L;

    protected OnCameraErrorListener errorListener;

    /**
     * Releases the current camera and restarts with the new id. The restart only takes effect when
     * a start was requested and a surface texture exists.
     */
    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
        releaseCamera();
        startPreview();
    }

    protected List<Camera.Size> supportedPreviewSizes;

    public BaseCameraPreview(Context context) {
        this.context = context;
        if (!BaseCameraPreview.isCameraSupported()) {
            this.cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
    }

    /**
     * Orders sizes by pixel area, with the products computed as long so large sizes cannot
     * overflow int.
     */
    static class SizeAreaComparator implements Comparator<Camera.Size> {

        @Override
        public int compare(Camera.Size left, Camera.Size right) {
            return compareSizes(left, right);
        }

        public int compareSizes(Camera.Size left, Camera.Size right) {
            long lhs = (long) left.width * left.height;
            long rhs = (long) right.width * right.height;
            return lhs == rhs ? 0 : lhs > rhs ? 1 : -1;
        }

    }

    /**
     * Keeps only sizes that fit inside viewportWidth x viewportHeight and share aspectRatio's
     * shape, tested in integer math: for a 4000x3000 reference, 1280x960 passes because
     * 1280*3000/4000 = 960. Among the matches it returns the smallest one covering width x height,
     * otherwise the largest smaller one, and otherwise the first entry of choices.
     */
    private Camera.Size chooseSize(List<Camera.Size> choices, int width, int height, int viewportWidth, int viewportHeight, Camera.Size aspectRatio) {
        List<Camera.Size> bigEnough = new ArrayList<Camera.Size>();
        List<Camera.Size> notBigEnough = new ArrayList<Camera.Size>();
        int w = aspectRatio.width;
        int h = aspectRatio.height;
        for (Camera.Size option : choices) {
            if (option.width <= viewportWidth && option.height <= viewportHeight &&
                    option.height == option.width * h / w) {
                if (option.width >= width && option.height >= height) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new SizeAreaComparator());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new SizeAreaComparator());
        } else {
            Log.e("CameraBase", "Couldn't find any suitable preview size");
            return choices.get(0);
        }
    }

    private Camera.Size previewSize;

    /**
     * Picks the preview size for a view of width x height. The largest picture size supplies the
     * target aspect ratio, and the display and sensor orientations decide whether the view's sides
     * must be swapped before they are compared with camera sizes. Any exception is printed and
     * swallowed, which leaves previewSize unchanged.
     */
    private void configurePreviewSize(int width, int height) {
        try {
            Camera.Size largest = Collections.max(
                    parameters.getSupportedPictureSizes(),
                    new SizeAreaComparator());
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int displayRotation = windowManager.getDefaultDisplay().getRotation();
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int sensorOrientation = info.orientation;
            boolean swappedDimensions = false;
            // Sides are swapped when sensor and display are perpendicular: at ROTATION_0 with a
            // sensor mounted at 90 degrees, a 1080x1920 view is compared as 1920x1080.
            switch (displayRotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    if (sensorOrientation == 90 || sensorOrientation == 270) {
                        swappedDimensions = true;
                    }
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    if (sensorOrientation == 0 || sensorOrientation == 180) {
                        swappedDimensions = true;
                    }
                    break;
                default:
                    Log.e("Camera1Base", "Display rotation is invalid: " + displayRotation);
                    break;
            }

            Point displaySize = new Point();
            windowManager.getDefaultDisplay().getSize(displaySize);
            int rotatedPreviewWidth = width;
            int rotatedPreviewHeight = height;
            int maxPreviewWidth = displaySize.x;
            int maxPreviewHeight = displaySize.y;
            if (swappedDimensions) {
                rotatedPreviewWidth = height;
                rotatedPreviewHeight = width;
                maxPreviewWidth = displaySize.y;
                maxPreviewHeight = displaySize.x;
            }
            // The viewport limit is the display size in the same orientation, capped at 1920x1080.
            final int MAX_PREVIEW_WIDTH = 1920;
            final int MAX_PREVIEW_HEIGHT = 1080;
            if (maxPreviewWidth > MAX_PREVIEW_WIDTH) {
                maxPreviewWidth = MAX_PREVIEW_WIDTH;
            }

            if (maxPreviewHeight > MAX_PREVIEW_HEIGHT) {
                maxPreviewHeight = MAX_PREVIEW_HEIGHT;
            }
            // Uses supportedPreviewSizes, which startPreview fills before configureParameters
            // runs.
            Camera.Size chosenSize = chooseSize(supportedPreviewSizes, rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight, largest);
            try {
                parameters.setPreviewSize(chosenSize.width, chosenSize.height);
                previewSize = chosenSize;
            } catch (Exception e) {
                e.printStackTrace();
                // Without a listener the failure is only printed.
                if (errorListener == null) return;
                this.errorListener.onError(101, 101);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean supportsValue(List<String> values, String value) {
        return values != null && values.contains(value);
    }

    /**
     * Applies the display orientation to the open camera and sets a TextureView matrix so the
     * preview fills width x height without distortion. Returns without doing anything until the
     * view, a chosen preview size, the context and an open camera all exist.
     */
    public void configureTransform(int rotation, int width, int height) {
        if (null == textureView || null == previewSize || null == context || null == camera) {
            return;
        }
        int degrees = rotationToDegrees(rotation);
        int displayOrientation = computeOrientation(degrees, cameraId);
        try {
            camera.setDisplayOrientation(displayOrientation);
        } catch (Throwable ignore) {
        }
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, width, height);
        RectF bufferRect;
        // At 0 or 180 degrees the buffer rectangle takes the preview height as its width and the
        // preview width as its height.
        if (90 == degrees || 270 == degrees) {
            bufferRect = new RectF(0, 0, previewSize.width, previewSize.height);
        } else {
            bufferRect = new RectF(0, 0, previewSize.height, previewSize.width);
        }
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
        // Mapping the view onto the centred buffer and then post-scaling by the larger ratio
        // leaves one uniform scale. For example, a 300x300 view with a 640x480 preview at 0
        // degrees gives a 480x640 buffer. The rect mapping scales by 1.6 and about 2.13, and the
        // post-scale is max(300/480, 300/640) = 0.625. The result is 1.0 across and about 1.33
        // down, so the image keeps its 3:4 shape, fills the width and is cropped top and bottom.
        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
        float scale = Math.max((float) height / previewSize.height, (float) width / previewSize.width);
        matrix.postScale(scale, scale, centerX, centerY);
        textureView.setTransform(matrix);
    }

    /**
     * Front cameras add the sensor orientation to the display degrees and then mirror the sum, so
     * sensor 270 at display 0 gives (360-270)%360 = 90. Back cameras subtract, so sensor 90 at
     * display 90 gives 0. Failures from setDisplayOrientation are printed.
     */
    public void setCameraDisplayOrientation(int cameraId, android.hardware.Camera camera) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        rotation = rotationToDegrees(rotation);
        int degrees = rotation;
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        try {
            camera.setDisplayOrientation(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hook run right after the camera starts previewing. It is empty here, and subclasses may
     * override it.
     */
    protected void onCameraStarted() {

    }

    /**
     * A null view is ignored, so the previous view and its listener stay in place.
     */
    public void setTextureView(TextureView textureView) {
        if (textureView != null) {
            this.textureView = textureView;
            this.textureView.setSurfaceTextureListener(BaseCameraPreview.this);
        }
    }

    public interface OnCameraErrorListener {

        void onError(int errorType, int errorCode);
    }

    public void setErrorListener(OnCameraErrorListener errorListener) {
        this.errorListener = errorListener;
    }


    /**
     * Maps Surface rotation constants to degrees; any other value yields 0.
     */
    private int rotationToDegrees(int rotation) {
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        return degrees;
    }

    /**
     * Uses the same formula as setCameraDisplayOrientation but returns the value. If getCameraInfo
     * fails, info keeps its default field values.
     */
    private int computeOrientation(int displayOrientation, int cameraId) {
        int degrees = displayOrientation;
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        try {
            android.hardware.Camera.getCameraInfo(cameraId, info);
        } catch (Exception e) {
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    protected Camera camera;

    /**
     * Returns false only before Gingerbread or when no camera is reported. An exception while
     * querying camera 0 still returns true.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean isCameraSupported() {
        if (!DeviceUtils.isGingerbreadOrLater()) {
            return false;
        }

        try {

            if (Camera.getNumberOfCameras() <= 0) {
                return false;
            }

            android.hardware.Camera.CameraInfo camInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(0, camInfo);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Either this call or onSurfaceTextureAvailable may come first; whichever runs second starts
     * the preview.
     */
    public void requestStart() {
        this.previewRequested = true;
        if (surfaceReady) {
            startPreview();
        }
    }

    public void startPreview() {
        if (!previewRunning && surfaceTexture != null && previewRequested) {
            previewRunning = true;
            try {
                // Any cameraId other than the back-facing constant opens the front-facing id.
                camera = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK)
                        : Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                if (camera == null) {
                    throw new Exception("CameraNotSupportException");
                }
                setCameraDisplayOrientation(cameraId, camera);
                try {
                    // A failure to bind the texture is reported as 101, and setup continues
                    // anyway.
                    camera.setPreviewTexture(surfaceTexture);
                } catch (IOException e) {
                    if (errorListener != null) {
                        errorListener.onError(101, 101);
                    }
                }
                // Parameters and supported sizes must be read before configureParameters, which
                // uses both. They must also be applied with setParameters before
                // configurePreviewCallback sizes its buffers from them.
                parameters = camera.getParameters();
                supportedPreviewSizes = parameters.getSupportedPreviewSizes();
                configureParameters();
                camera.setParameters(parameters);
                configurePreviewCallback();
                camera.startPreview();
                onCameraStarted();
                if (previewStartedListener != null) {
                    previewStartedListener.onPreviewStarted();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (errorListener != null) {
                    errorListener.onError(102, 102);
                }
                Log.e("Camera1Base", "startPreview fail :" + e.getMessage());
            }
        }
    }

    /**
     * Errors from stopping or releasing are swallowed, so camera is cleared and previewRunning
     * reset on every call, letting startPreview run again.
     */
    public void releaseCamera() {
        if (camera != null) {
            try {
                this.camera.stopPreview();
                this.camera.setPreviewCallback(null);
                this.camera.release();
            } catch (Exception e) {
                Log.e("Camera1Base", "stopPreview...");
            }
            this.camera = null;
        }
        previewRunning = false;
    }

    /**
     * Also drops the surface and view and clears both start conditions, so a later start needs
     * setTextureView, a new surface and requestStart.
     */
    public void destroy() {
        releaseCamera();
        surfaceTexture = null;
        textureView = null;
        previewRequested = false;
        surfaceReady = false;
    }

    /**
     * Chooses 25 fps when it is offered, otherwise the highest rate not above 25. For [15, 20, 30]
     * the list is sorted in place and scanned from the top, skipping 30 and taking 20. textureView
     * must be set, because its size feeds configurePreviewSize.
     */
    protected void configureParameters() {
        if (parameters != null) {
            List<Integer> previewFrameRates = parameters.getSupportedPreviewFrameRates();
            if (previewFrameRates != null) {
                if (previewFrameRates.contains(25)) {
                    this.previewFrameRate = 25;
                } else {
                    Collections.sort(previewFrameRates);
                    for (int i = previewFrameRates.size() - 1; i >= 0; i--) {
                        int item = previewFrameRates.get(i);
                        if (item <= 25) {
                            this.previewFrameRate = previewFrameRates.get(i);
                            break;
                        }
                    }
                }
            }
            parameters.setPreviewFrameRate(this.previewFrameRate);
            configurePreviewSize(textureView.getWidth(), textureView.getHeight());
            // configurePreviewCallback reads this format back to size its buffers.
            parameters.setPreviewFormat(ImageFormat.NV21);
            String focusMode = chooseFocusMode();
            // When no candidate focus mode is supported, the camera's focus mode is left
            // unchanged.
            if (StringUtil.isNotEmpty(focusMode))
                parameters.setFocusMode(focusMode);
            if (supportsValue(parameters.getSupportedWhiteBalance(), "auto"))
                parameters.setWhiteBalance("auto");
            // Stabilization is enabled only when the camera reports support through this string
            // parameter.
            if ("true".equals(parameters.get("video-stabilization-supported")))
                parameters.set("video-stabilization", "true");
            // The cam_mode keys are skipped on the listed device models and set on every other
            // model.
            if (!DeviceUtils.isModelIn(new String[]{"GT-N7100", "GT-I9308", "GT-I9300"})) {
                parameters.set("cam_mode", 1);
                parameters.set("cam-mode", 1);
            }
        }
    }

    /**
     * Sizes each buffer from the format's bits per pixel; NV21 uses 12, so a 640x480 preview needs
     * 12*307200/8 = 460800 bytes. Three buffers are queued so frames can keep arriving while
     * others are handled. If an OutOfMemoryError is thrown it is logged, and the buffered callback
     * may then not be installed. Without a preview size, a plain callback with no buffers is used.
     */
    protected void configurePreviewCallback() {
        Camera.Size size = parameters.getPreviewSize();
        if (size != null) {
            PixelFormat pixelFormat = new PixelFormat();
            PixelFormat.getPixelFormatInfo(parameters.getPreviewFormat(), pixelFormat);
            int bufferSize = pixelFormat.bitsPerPixel
                    * (size.width * size.height) / 8;
            try {
                camera.addCallbackBuffer(new byte[bufferSize]);
                camera.addCallbackBuffer(new byte[bufferSize]);
                camera.addCallbackBuffer(new byte[bufferSize]);
                camera.setPreviewCallbackWithBuffer(this);
            } catch (OutOfMemoryError e) {
                Log.e("Camera1Base", "startPreview...setPreviewCallback...", e);
            }
            Log.e("Camera1Base", "startPreview...setPreviewCallbackWithBuffer...width:" + size.width + " height:" + size.height);
        } else {
            camera.setPreviewCallback(this);
        }
    }

    /**
     * Returns continuous-picture on the listed models when it is supported, otherwise
     * continuous-video, then auto, and null if none of these is available.
     */
    private String chooseFocusMode() {
        if (parameters != null) {
            List<String> supportedFocusModes = parameters
                    .getSupportedFocusModes();
            if ((Build.MODEL.startsWith("GT-I950")
                    || Build.MODEL.endsWith("SCH-I959")
                    || Build.MODEL.endsWith("MEIZU MX3"))
                    && supportsValue(supportedFocusModes, "continuous-picture")) {
                return "continuous-picture";
            }
            if (supportsValue(supportedFocusModes, "continuous-video"))
                return "continuous-video";
            if (supportsValue(supportedFocusModes, "auto"))
                return "auto";
        }
        return null;
    }


    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        frameCount++;
        camera.addCallbackBuffer(data);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceTexture = surface;
        surfaceReady = true;
        if (previewRequested && !previewRunning) {
            startPreview();
        }
        configureTransform(ScreenUtils.getDisplayRotation(context), width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        surfaceTexture = surface;
        configureTransform(ScreenUtils.getDisplayRotation(context), width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        surfaceTexture = null;
        surfaceReady = false;
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }


}
