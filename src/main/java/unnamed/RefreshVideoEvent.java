package unnamed;

/**
 * Posted when the stored videos change, so the video page reloads.
 */
public class RefreshVideoEvent {
    public RefreshVideoEvent() {
    }
}
