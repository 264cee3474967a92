/*
 * Carries one public boolean flag, false unless a caller sets it.
 */
package unnamed;

public class ToggleFlag {
    public boolean enabled;

    public ToggleFlag() {
    }
}
