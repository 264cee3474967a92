package unnamed;

/**
 * Plain holder that pairs a numeric id with its display label.
 */
public class OptionItem {
    public int id;
    public String label;

    public OptionItem(int id, String label){
        this.id = id;
        this.label = label;
    }
}
