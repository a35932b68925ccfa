/*
 * Builds an Apache DefaultHttpClient with a plain scheme on port 80 and a TLS scheme on port 443
 * backed by KeyStoreSocketFactory. That factory gets a KeyStore loaded from a classpath resource,
 * whose type, resource name and password are rebuilt by decode from ENCODED. The static block
 * fills ENCODED before any decode call.
 */
package com.dralatec.traceback.http;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

/**
 * HTTP client whose HTTPS scheme also trusts the bundled key store.
 */
public class SslHttpClient extends DefaultHttpClient {

	/**
	 * Remains null until the static block runs initEncodedData.
	 */
	private static byte[] ENCODED = null;

	static {
		initEncodedData();
		// The result is discarded; this call only decodes and interns once.
		decode((short) 22, (short) 24, ENCODED[3]);
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme(decode(ENCODED[11], (byte) -ENCODED[42], (byte) 38),
				PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme(decode(ENCODED[47], (short) 28, (byte) 38), createSocketFactory(), 443));
		// SingleClientConnManager serves a single connection at a time using the registry built
		// here.
		return new SingleClientConnManager(getParams(), registry);
	}

	private static KeyStoreSocketFactory createSocketFactory() {
		try {
			byte typeStart = ENCODED[12];
			KeyStore trustedStore = KeyStore.getInstance(decode(typeStart, (byte) (typeStart | 0x2f), ENCODED[12]));
			InputStream in = SslHttpClient.class.getClassLoader()
					.getResourceAsStream(decode(ENCODED[18], (byte) -ENCODED[46], (byte) 49));
			try {
				byte passwordLength = (byte) -ENCODED[35];
				byte passwordOffset = ENCODED[12];
				trustedStore.load(in, decode(passwordLength, passwordOffset, (byte) (passwordOffset | 0x31)).toCharArray());
			} finally {
				// A missing resource leaves in null, and KeyStore.load with a null stream creates
				// an empty store.
				if (in != null)
					in.close();
			}
			return new KeyStoreSocketFactory(trustedStore);
		} catch (Exception e) {
			// Any checked failure is wrapped in an Error, so callers creating the connection
			// manager get no checked exception.
			throw new AssertionError(e);
		}
	}
	
	private static void initEncodedData() {
		ENCODED = new byte[] { 43, 41, 84, 17, -10, -9, -13, -1, 3, 3, -1, 1, 0, 10,
				-19, -2, 4, -4, 12, 54, -53, -10, -9, -13, -1, 3, -4, 3, -1, 1,
				0, 10, 32, -53, -18, -8, 6, -12, 0, -4, -3, 43, -45, -1, 3, 44,
				-42, 2, 3, -10, -7, 3, -1, 75, -74, 10, 61, -65, -3, -14, -3 };
	}
	
	// Builds an obfuscated string from the encoded table
	private static String decode(short length, short offset, byte start) {
		// Produces length + 3 characters, for example 25 for a length of 22. The first is start +
		// 66, and each later one subtracts data[index] + 1, with index starting at 51 - offset.
		int size = length + 3;
		byte[] data = ENCODED;
		byte[] out = new byte[size];
		int last = size - 1;
		int index = 50 - offset;
		int value = start + 66;
		int pos = 0;
		while (true) {
			out[pos] = (byte) value;
			if (pos == last) {
				break;
			}
			pos++;
			index++;
			value = value - data[index] - 1;
		}

		return new String(out, 0).intern();
	}
}
