package unnamed;

/**
 * Posted when recording cannot go ahead: the screen-capture grant is missing or the prompt failed.
 */
public class PermissionDeniedEvent {
    public PermissionDeniedEvent() {
    }
}
