package unnamed;

public class ApiClientHolder {
    /**
     * Built on first call without locking. Later calls reuse the same instance.
     */
    private static amk apiService;
    public static amk getApiService(){
        if (apiService==null){
            apiService = new amk.a().a("http://api.example/s0/api/Services/").a(amn.a()).a();
        }
        return apiService;
    }
}
