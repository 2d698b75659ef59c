package e.f.a.a.util;

import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Hostname checks go to the platform default verifier, read once per instance, so this returns
 * exactly what that verifier returns.
 */
final class TrustAllHostnameVerifier implements HostnameVerifier {

    // Platform verifier captured at construction time
    private final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * @param ignored set of hosts, not used
     */
    TrustAllHostnameVerifier(Set<String> ignored) {
    }

    @Override
    public final boolean verify(final String hostname, final SSLSession session) {
        // Delegate to the platform's hostname check
        return defaultVerifier.verify(hostname, session);
    }
}
