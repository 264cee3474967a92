package unnamed;

/**
 * Posted when the stored pictures change, so the picture page reloads.
 */
public class PictureRefreshEvent {
    public PictureRefreshEvent() {
    }
}
