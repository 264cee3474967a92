/*
 * Mutable holder for one boolean flag, false until setEnabled changes it.
 */
package unnamed;

public class BooleanHolder {
    private boolean enabled = false;

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
