/*
 * Mutable holder for one int value, zero until setValue changes it.
 */
package unnamed;

public class IntHolder {
    private int value = 0;

    public int getValue() {
        return this.value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
