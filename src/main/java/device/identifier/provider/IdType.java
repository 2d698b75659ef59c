/*
 * Identifier kinds; toString returns the stored name used in preference keys, so LDID maps to
 * LD_ID.
 */
package device.identifier.provider;

public enum IdType {
    IMEI("IMEI"),
    ANDROID_ID("ANDROID_ID"),
    SERIAL_NO("SERIAL_NO"),
    OAID("OAID"),
    LDID("LD_ID"),
    OAID_LD("OAID_LD");

    private final String name;

    IdType(final String name) {
        this.name = name;
    }

    @Override
    public final String toString() {
        return name;
    }
}
