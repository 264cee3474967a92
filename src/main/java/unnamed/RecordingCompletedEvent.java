package unnamed;

/**
 * Posted after a stopped recording has been scanned.
 */
public class RecordingCompletedEvent {
    public RecordingCompletedEvent() {
    }
}
