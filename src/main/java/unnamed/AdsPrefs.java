/*
 * Keeps ad settings in the app-private "MySharedPreferences" file. It holds banner and
 * interstitial counts, which default to 3, and Facebook banner and interstitial placement ids,
 * which default to placeholder strings until they are set. Each setter writes with commit(), so
 * the value is on disk before the setter returns.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class AdsPrefs {
    /**
     * Opened once in the constructor; every getter and setter reads and writes this same file.
     */
    private SharedPreferences prefs;
    public AdsPrefs(Context ctx) {
        this.prefs = ctx.getSharedPreferences("MySharedPreferences", Context.MODE_PRIVATE);
    }
    public void setBannerAdsShow(int value) {
        prefs.edit().putInt("bannerAdsShow",value).commit();
    }
    public void setInterstitialAdsShow(int value) {
        prefs.edit().putInt("interstitialAdsShow",value).commit();
    }
    public int getInterstitialAdsShow() {
        return prefs.getInt("interstitialAdsShow",3);
    }
    public int getBannerAdsShow() {
        return prefs.getInt("bannerAdsShow",3);
    }
    public void setFbInterstitialId(String value) {
        prefs.edit().putString("fbint",value).commit();
    }
    public String getFbInterstitialId(){
       return  prefs.getString("fbint", "YOUR_FB_INTERSTITIAL_PLACEMENT_ID");
    }

    public void setFbBannerId(String value) {
        prefs.edit().putString("fbban",value).commit();
    }
    public String getFbBannerId(){
        return  prefs.getString("fbban", "YOUR_FB_BANNER_PLACEMENT_ID");
    }
}
