/*
 * Builds one Retrofit instance with a fixed base URL and a Gson converter on the first call, then
 * returns that same instance on every later call.
 */
package unnamed;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClientHolder {
    private static Retrofit apiService;
    public static Retrofit getApiService(){
        if (apiService==null){
            apiService = new Retrofit.Builder().baseUrl("https://api.example/s0/api/Services/").addConverterFactory(GsonConverterFactory.create()).build();
        }
        return apiService;
    }
}
