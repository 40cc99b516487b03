package com.talrarex.client.update;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Every check is passed to the platform default hostname verifier, so only what that verifier
 * accepts passes.
 */
public final class PlatformHostnameVerifier implements HostnameVerifier {
    public static final PlatformHostnameVerifier INSTANCE;

    static {
        INSTANCE = new PlatformHostnameVerifier();
    }

    private PlatformHostnameVerifier() {
    }



    @Override
    public final boolean verify(String hostname, SSLSession sslSession) {
              return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
    }
}
