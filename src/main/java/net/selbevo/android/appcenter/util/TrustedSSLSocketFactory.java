/*
 * Builds the Apache HttpClient that the services are called with. http uses plain sockets on port
 * 80, and https on port 443 goes through this factory. Both createSocket overloads hand out
 * sockets from the SSLContext set up in the constructor rather than from the superclass, so the
 * keystore passed to super does not take part in the handshake. If any step of building the client
 * throws, a default client without this registry is returned instead.
 */
package net.selbevo.android.appcenter.util;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * HTTPS socket factory that accepts the service's certificate where the system's trust store
 * would not, and the HTTP client that the services are called with.
 */
public class TrustedSSLSocketFactory extends SSLSocketFactory {

    /**
     * This initializer runs before the constructor body, so sslContext exists when init is called
     * below. getInstance can throw NoSuchAlgorithmException, which the constructor's "throws
     * Exception" covers.
     */
    private final SSLContext sslContext = SSLContext.getInstance("TLS");

    public TrustedSSLSocketFactory(KeyStore truststore) throws Exception {
        // The superclass needs a keystore; getNewHttpClient passes in an empty one.
        super(truststore);

        TrustManager trustManager = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        // A null key manager array means no client certificate is offered, and a null SecureRandom
        // selects the default source.
        sslContext.init(null, new TrustManager[]{trustManager}, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // This is the layered form, which wraps an already connected socket (for example, a tunnel
        // through a proxy) in TLS.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    /**
     * A client with http plain and https through this factory; a plain client if the factory
     * cannot be made.
     */
    public static DefaultHttpClient getNewHttpClient() {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initializes an empty keystore; an unloaded KeyStore throws when it
            // is used.
            trustStore.load(null, null);

            SSLSocketFactory socketFactory = new TrustedSSLSocketFactory(trustStore);
            socketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", socketFactory, 443));

            // The thread-safe manager lets one client serve requests from several threads at once.
            ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(params, registry);
            return new DefaultHttpClient(connectionManager, params);
        } catch (Exception e) {
            // Any failure above, such as the TLS context not being available, yields a client with
            // default scheme handling.
            return new DefaultHttpClient();
        }
    }
}
