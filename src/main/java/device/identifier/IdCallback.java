/*
 * Defines the single callback through which an OAID result, which may be null, reaches the caller.
 */
package device.identifier;

/**
 * The caller's callback for an OAID.
 */
public interface IdCallback {
    void onResult(IdInfo info);
}
