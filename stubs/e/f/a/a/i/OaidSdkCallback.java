/*
 * Stand-in for the LD OAID SDK's callback.
 */
package e.f.a.a.i;

public interface OaidSdkCallback {
    void onIdComplete(boolean isSupport, String oaid);

    void onIdError(boolean isSupport, int code, Exception e);
}
