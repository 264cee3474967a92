/*
 * Declares one Retrofit GET call that sends a package name as a query parameter and parses the
 * reply into an AdModel.
 */
package unnamed;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AdService {
    @GET("Appios/admodios_new")
    public Call<AdModel> getAdModel(@Query("package") String packageName);
}
