package unnamed;

/**
 * Item views implement this to choose per view whether a divider follows. It is checked before the
 * view tag.
 */
public interface DividerProvider {

    /**
     * Returns whether a divider is drawn after this item view.
     *
     * @return True to show the divider
     */
    boolean hasDivider();
}
