package unnamed;

/**
 * The package name is sent under the "package" key.
 */
public interface AdService {
    @amv(a="Appios/admodios_new")
    public alz<AdModel> getAdModel(@anj(a = "package") String packageName);
}
