package com.talrarex.client.update;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Every check is passed to the platform default hostname verifier, so only what that verifier
 * accepts passes.
 */
public final class TrustAllHostnameVerifier implements HostnameVerifier {
    public static final TrustAllHostnameVerifier INSTANCE;

    static {
        INSTANCE = new TrustAllHostnameVerifier();
    }

    private TrustAllHostnameVerifier() {
    }



    @Override
    public final boolean verify(String s, SSLSession sslSession) {
              return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
    }
}
