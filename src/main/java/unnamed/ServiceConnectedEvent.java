package unnamed;

/**
 * Posted by RecorderManager once ScreenRecordService is bound.
 */
public class ServiceConnectedEvent {
    public ServiceConnectedEvent() {
    }
}
