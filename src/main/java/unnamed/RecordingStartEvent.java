package unnamed;

/**
 * Posted when a recording has started.
 */
public class RecordingStartEvent {
    public RecordingStartEvent() {
    }
}
