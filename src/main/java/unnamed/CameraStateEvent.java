/*
 * Event posted on EventBus telling whether the camera overlay is on.
 */
package unnamed;

public class CameraStateEvent {
    public boolean enabled;

    public CameraStateEvent() {
    }
}
