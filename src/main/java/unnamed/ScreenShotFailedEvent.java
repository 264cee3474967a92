package unnamed;

/**
 * Posted when a screenshot cannot be taken or saved.
 */
public class ScreenShotFailedEvent {
    public ScreenShotFailedEvent() {
    }
}
