/*
 * Builds a TLS socket factory for the Apache HTTP client whose client keys come from one key store
 * and whose server trust accepts a chain if the platform's default trust store or that same key
 * store accepts it. The constructor sets up a private SSLContext; both socket overrides create
 * sockets from it, and layered sockets are also checked by the parent's hostname verifier.
 * CompositeTrustManager gathers the X509 trust managers of several factories and asks them in
 * order.
 */
package com.cytabex.vpntube.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class KeyStoreSocketFactory extends SSLSocketFactory {

    /**
     * Created when the field initializes, before the constructor body runs init on it;
     * getSslContext exposes it for clients that need the context itself.
     */
    protected SSLContext sslContext = SSLContext.getInstance("TLS");

    public KeyStoreSocketFactory(KeyStore keyStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        // The parent gets no key or trust material. Both createSocket overrides go straight to
        // sslContext; of the parent only the hostname verifier is used, on layered sockets.
        super(null, null, null, null, null, null);

        KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyFactory.init(keyStore, "".toCharArray());
        // The same key store serves both as client key material and as extra trust anchors next to
        // the system ones.
        TrustManager[] tms = new TrustManager[]{new CompositeTrustManager(keyStore)};

        sslContext.init(keyFactory.getKeyManagers(), tms, new SecureRandom());
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    @SuppressWarnings("unused")
    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected TLS socket from the custom context.
        return sslContext.getSocketFactory().createSocket();
    }

    @SuppressWarnings("unused")
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // A host name that does not match the certificate makes this throw, so the socket is never
        // handed back.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    public static class CompositeTrustManager implements X509TrustManager {
        protected ArrayList<X509TrustManager> trustManagers = new ArrayList<>();

        /**
         * The platform default store is added first, then each given store in order; any setup
         * failure is rethrown unchecked.
         */
        public CompositeTrustManager(KeyStore... keyStores) {
            List<TrustManagerFactory> factories = new ArrayList<>();

            try {
                TrustManagerFactory original = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null key store makes the factory use the platform's default trust anchors.
                original.init((KeyStore) null);
                factories.add(original);

                for (KeyStore keyStore : keyStores) {
                    TrustManagerFactory custom = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    custom.init(keyStore);
                    factories.add(custom);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // Factories can return non-X509 managers; those are skipped.
            for (TrustManagerFactory tmf : factories)
                for (TrustManager trustManager : tmf.getTrustManagers())
                    if (trustManager instanceof X509TrustManager)
                        trustManagers.add((X509TrustManager) trustManager);

            // Fails early so the checks below never run on an empty list, which would reject every
            // chain.
            if (trustManagers.size() == 0)
                throw new RuntimeException("Couldn't find any X509TrustManagers");
        }

        /**
         * The first manager that does not throw accepts the chain; each rejection is swallowed and
         * the next one is tried.
         */
        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
            for (X509TrustManager tm : trustManagers) {
                try {
                    tm.checkClientTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    // ignore
                }
            }

            // Thrown only after every manager has rejected the chain; it carries no message or
            // cause.
            throw new CertificateException();
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
            // A chain that only the custom store trusts, such as a self-signed server certificate,
            // passes even though the system store rejects it.
            for (X509TrustManager tm : trustManagers) {
                try {
                    tm.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    // ignore
                }
            }

            // no trust manager accepted the chain
            throw new CertificateException();
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // The union of all managers' issuers; duplicates are not removed.
            List<X509Certificate> certificates = new ArrayList<>();

            for (X509TrustManager tm : trustManagers)
                certificates.addAll(Arrays.asList(tm.getAcceptedIssuers()));

            return certificates.toArray(new X509Certificate[certificates.size()]);
        }
    }
}
