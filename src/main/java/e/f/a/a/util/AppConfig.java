/*
 * Holds the name of the preferences file and the permission required for the broadcasts.
 */
package e.f.a.a.util;

/**
 * The preferences' file name (IdProviderImpl prefixes the package name) and the permission that a
 * sender of the three broadcasts must hold.
 */
public final class AppConfig {

    public static final String spNameSuffix = "_device_identifier";

    /**
     * Mutable. It starts as the bare suffix, and PreferenceStore reads it on every access, so it
     * must be set before any value is read or written.
     */
    public static String spName = spNameSuffix;

    public static final String permission = "device.identifier.permission.BROADCAST";

    private AppConfig() {
    }
}
