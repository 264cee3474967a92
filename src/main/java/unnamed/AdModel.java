/*
 * Plain data holder that Gson fills from one JSON object, mapping four keys onto two strings and
 * two ints, each readable only through its getter.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class AdModel {
    @SerializedName("tag1")
    private String fbBannerId;
    @SerializedName("tag2")
    private String fbInterstitialId;
    @SerializedName("tag3")
    private int bannerAdsShow;
    @SerializedName("tag4")
    private int interstitialAdsShow;

    public String getFbInterstitialId() {
        return fbInterstitialId;
    }

    public String getFbBannerId() {
        return fbBannerId;
    }

    public int getBannerAdsShow() {
        return bannerAdsShow;
    }

    public int getInterstitialAdsShow() {
        return interstitialAdsShow;
    }
}
