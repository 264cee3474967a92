package unnamed;

/**
 * Posted when the floating window is closed through its close target.
 */
public class FloatWindowClosedEvent {
    public FloatWindowClosedEvent() {
    }
}
