package unnamed;

/**
 * Posted when a recording has stopped.
 */
public class RecordingStopEvent {
    public RecordingStopEvent() {
    }
}
