package unnamed;

/**
 * Posted when the camera is asked for from the float menu without the camera permission.
 */
public class CameraPermissionDeniedEvent {
    public CameraPermissionDeniedEvent() {
    }
}
