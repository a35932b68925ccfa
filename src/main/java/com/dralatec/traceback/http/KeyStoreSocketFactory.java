package com.dralatec.traceback.http;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Both createSocket overrides take sockets from ctx, so they do not use the settings passed to the
 * superclass constructor.
 */
public final class KeyStoreSocketFactory extends SSLSocketFactory {
	
    private static final byte[] ENCODED = new byte[] { 117, 53, 116, -78, -8, 7 };
    private SSLContext ctx;

    public KeyStoreSocketFactory(KeyStore customTrustStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(null, null, null, null, null, null);
        // decode(-1) starts at index 3 and adds ENCODED[4] and ENCODED[5], so the protocol name is
        // always three characters.
        ctx = SSLContext.getInstance(decode((short) -1).intern());
        // A null key manager array and a null SecureRandom make the provider use its own defaults.
        // Trust decisions go only through CompositeTrustManager.
        ctx.init(null, new TrustManager[] { new CompositeTrustManager(customTrustStore) }, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // This layers TLS over an already open socket. autoClose decides whether closing the TLS
        // socket also closes the socket it wraps. The host name is checked as the superclass does.
        SSLSocket sslSocket = (SSLSocket) ctx.getSocketFactory().createSocket(socket, host, port, autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return ctx.getSocketFactory().createSocket();
    }
    
    /**
     * Trusts a chain when either the default trust store or the given key store accepts it.
     */
    public static final class CompositeTrustManager implements X509TrustManager {
    	
    	private static final byte[] ENCODED = new byte[] { 49, -121, -18, 61, 50, 12, -3, -2, 16, -65, 83, -78, 76,
    			9, 11, -4, -62, 71, 19, 17, -83, 62, -29, 1, 15, 33, 36, 9, 4, 7, -33, 26, 19, -7, 12, 4, 19, 7 };
        private ArrayList<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();

        /**
         * Only additionalKeyStores[0] is read. Calling this with no argument throws
         * ArrayIndexOutOfBoundsException, which the catch below wraps.
         */
        protected CompositeTrustManager(KeyStore... additionalKeyStores) {
            final ArrayList<TrustManagerFactory> factories = new ArrayList<TrustManagerFactory>();

            try {
                // The default Trust Manager:
                TrustManagerFactory original = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null store makes the factory use the platform's default trust store.
                original.init((KeyStore) null);
                factories.add(original);

                // Only the first additional key store is used
                KeyStore keyStore = additionalKeyStores[0];
                TrustManagerFactory additionalCerts = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null keyStore here also falls back to the default store, which gives two
                // default managers.
                additionalCerts.init(keyStore);
                factories.add(additionalCerts);

            } catch (Exception e) {
                // Any setup failure becomes an unchecked exception. KeyStoreSocketFactory's
                // constructor can therefore throw beyond its declared exceptions.
                throw new RuntimeException(e);
            }

            /*
             * Iterate over the trust managers in the factory and add all X509 trust managers to list
             */
            for (TrustManagerFactory tmf : factories)
                for (TrustManager tm : tmf.getTrustManagers())
                    if (tm instanceof X509TrustManager)
                        trustManagers.add((X509TrustManager) tm);

            if (trustManagers.size() == 0) {
                // ENCODED[23] is 1, so start is 0. decode(0, 0, 0) builds 35 bytes from
                // ENCODED[4..37], which is exactly the end of the 38-byte table.
                byte start = (byte) (ENCODED[23] - 1);
                throw new RuntimeException(decode(start, start, start).intern());
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Client chains are checked only against the default-store manager. The bundled store
            // is not consulted here.
            trustManagers.get(0).checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            /*
             * Go over the trust managers and return when the first trust manager succeeds
             */
            for (X509TrustManager trustManager : trustManagers) {
                try {
                    // The default store is tried before the bundled one. Each manager's rejection
                    // is discarded.
                    trustManager.checkServerTrusted(chain, authType);
                    return; // someone trusts them. success!
                } catch (CertificateException e) {
                    // maybe the next one will succeed
                }
            }

            // This is reached only when every manager rejected the chain, and the exception
            // carries no message.
            throw new CertificateException();
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            /*
             * Get a list of issuers from all of the trust managers
             */
            ArrayList<X509Certificate> allIssuers = new ArrayList<X509Certificate>();
            // Issuers from both stores are concatenated, and duplicates are kept.
            for (X509TrustManager tm : trustManagers)
                allIssuers.addAll(Arrays.asList(tm.getAcceptedIssuers()));

            X509Certificate[] ret = new X509Certificate[allIssuers.size()];
            allIssuers.toArray(ret);

            return ret;
        }
        
        // Builds an obfuscated string from the encoded table
        private static String decode(int start, int offset, short length) {
    		// size = length * 3 + 35. Reads start at ENCODED[offset * 3 + 5] and take size - 1
    		// bytes, so the arguments must keep that range inside the 38-byte table.
    		int size = length * 3 + 35;
    		byte[] data = ENCODED;
    		byte[] out = new byte[size];
    		int last = size - 1;
    		int value = start * 3 + 67;
    		int index = offset * 3 + 4;
    		int pos = 0;
    		while (true) {
    			out[pos] = (byte) value;
    			if (pos == last) {
    				// With high byte 0, each output char is its byte taken as 0 to 255.
    				return new String(out, 0);
    			}
    			pos++;
    			value = value + data[index] - 6;
    			index++;
    		}
    	}
    }

    // Builds an obfuscated three-character string from the encoded table
    private static String decode(short offset) {
		// This always yields three characters, built from ENCODED[offset + 5] and ENCODED[offset +
		// 6].
		byte[] data = ENCODED;
		int value = 84;
		int pos = -1;
		int index = offset + 4;
		byte[] out = new byte[3];
		while (true) {
			pos++;
			out[pos] = (byte) value;
			if (pos == 2) {
				return new String(out, 0);
			}
			index++;
			value += data[index];
		}
	}
}
