package unnamed;

/**
 * Posted together with RefreshVideoEvent when the stored videos change.
 */
public class VideoListChangedEvent {
    public VideoListChangedEvent() {
    }
}
