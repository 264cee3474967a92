package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * JSON keys "tag1" to "tag4" fill these fields. Absent keys leave strings null and numbers 0.
 */
public class AdModel {
    @SerializedName("tag1")
    private String title;
    @SerializedName("tag2")
    private String category;
    @SerializedName("tag3")
    private  int weight;
    @SerializedName("tag4")
    private  int priority;

    public String getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public int getWeight() {
        return weight;
    }

    public int getPriority() {
        return priority;
    }
}
