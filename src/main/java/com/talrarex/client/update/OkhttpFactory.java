/*
 * Builds a new OkHttp client on each call to createClient. Each client gets 20-second connect and
 * read timeouts, a shared interceptor that logs response headers, retry on connection failure and
 * a small connection pool. TLS uses the platform's default X509 trust manager, which is looked up
 * once when the class loads and shared by every client built afterwards. If the SSL setup throws,
 * the error is only printed and the builder keeps OkHttp's own socket factory.
 */
package com.talrarex.client.update;

import com.blankj.utilcode.util.LogUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class OkhttpFactory {
    /*** 超时时间*/
    private static final int DEFAULT_TIMEOUT = 20;
    /*** 最大maxCache*/
    private static final int MAX_CACHE_SIZE = 1024 * 1024 * 10;
    /**
     * Set in the static initializer; it is null when no X509 manager is found or the lookup fails.
     */
    private static X509TrustManager trustManager = defaultTrustManager();

    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default set of trusted CA
            // certificates.
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shared by every client. It passes the request on unchanged and logs only the response
     * headers, at error level, once the response arrives.
     */
    private static Interceptor mInterceptor = new Interceptor() {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());
            LogUtils.e("Receiver http Response->headers:({})", response.headers());
            return response;
        }
    };

    public static OkHttpClient createClient(){
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        //设置超时
        builder.connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        builder.readTimeout(DEFAULT_TIMEOUT,TimeUnit.SECONDS);
        builder.hostnameVerifier(PlatformHostnameVerifier.INSTANCE);
        builder.addInterceptor(mInterceptor);
        builder.retryOnConnectionFailure(true);
        // Keeps up to 8 idle connections and closes each one after 15 seconds unused.
        builder.connectionPool(new ConnectionPool(8,15, TimeUnit.SECONDS));

        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            // Only the shared trust manager is supplied, so certificate checks follow the platform
            // defaults; no client key managers are set.
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  new OkHttpClient(builder);
    }
}
