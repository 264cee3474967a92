package unnamed;

/**
 * Posted after a screenshot has been saved and stored.
 */
public class ScreenShotSavedEvent {
    public ScreenShotSavedEvent() {
    }
}
