/*
 * Adds camera switching to the base preview: each switchCamera call flips between the back and
 * front ids, which releases and reopens the camera, and records the new facing as 1 for back or 2
 * for front.
 */
package unnamed;

import android.content.Context;
import android.hardware.Camera;

public class SwitchableCameraPreview extends BaseCameraPreview {

    private int currentFacing = 2;

    public SwitchableCameraPreview(Context context) {
        super(context);
    }


    public void switchCamera() {
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
            this.currentFacing = 2;
        } else {
            setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
            this.currentFacing = 1;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        super.onPreviewFrame(data, camera);
    }

}
