/*
 * Listens for a broadcast whose action matches a decoded string and reports the network as
 * connected or disconnected through LocalIntentBroadcaster. When a boolean extra, named by another
 * decoded string, is set, it reports a disconnect at once. Otherwise a worker thread checks the
 * active network through ConnectivityManager and, if one is connected, asks the configured server
 * before reporting. Every literal is rebuilt at run time by decode from the ENCODED table, so the
 * static block must fill that table before anything decodes.
 */
package com.dralatec.traceback.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.events.EventReporter;
import com.dralatec.traceback.events.LocalIntentBroadcaster;
import com.dralatec.traceback.events.TraceConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkStateReceiver extends BroadcastReceiver {

	/**
	 * Set to 220 by initEncodedData and masked with constants to form decode offsets, so it must
	 * be set before those calls.
	 */
	private static int keyMask;
	/**
	 * Stays null until the static block runs initEncodedData; decode reads it directly.
	 */
	private static byte[] ENCODED = null;
	private static String TAG;

	static {
		// Must come first: building TAG on the next lines calls decode, which would fail on a null
		// ENCODED.
		initEncodedData();
		byte tagStart = ENCODED[120];
		TAG = decode(tagStart, (short) (tagStart << 2), 27);
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		// Broadcasts with any other action are ignored entirely.
		if (intent.getAction().equals(decode((byte) (ENCODED[387] + 1), 289, ENCODED[77]))) {
			LogUtils.LogDebug(TAG, decode(ENCODED[120], 233, ENCODED[187]));
			// A missing extra reads as false, so only an explicit true skips the server check and
			// reports a disconnect right away.
			if (intent.getBooleanExtra(decode((byte) -ENCODED[117], ENCODED[370], ENCODED[15]), false)) {
				LogUtils.LogDebug(TAG, decode(ENCODED[175], 44, (byte) -ENCODED[323]));
				LocalIntentBroadcaster.getInstance(context.getApplicationContext())
						.dispatchIntent(new Intent(LocalEventConsts.EVENT_NETWORK_DISCONNECTED));
				return;
			}
			// The check pings the server, so it runs off the calling thread
			new Thread() {
				@Override
				public final void run() {
					// This can block for up to both timeouts in pingServer, which is why it runs
					// here and not on the receiver's thread.
					if (NetworkStateReceiver.isNetworkConnected()) {
						LocalIntentBroadcaster.getInstance(context.getApplicationContext())
								.dispatchIntent(new Intent(LocalEventConsts.EVENT_NETWORK_CONNECTED));
					} else {
						LocalIntentBroadcaster.getInstance(context.getApplicationContext())
								.dispatchIntent(new Intent(LocalEventConsts.EVENT_NETWORK_DISCONNECTED));
					}
				}
			}.start();
		}
	}

	/**
	 * Returns true only when there is an active network, it reports connected, and pingServer
	 * succeeds. A null network info or an unconnected network gives false without any request. The
	 * Context comes from EventReporter's singleton, not from the receiver.
	 */
	public static boolean isNetworkConnected() {
		final NetworkInfo activeNetworkInfo = ((ConnectivityManager) EventReporter
				.getInstance()
				.getContext()
				.getSystemService(decode((byte) -ENCODED[47], (short) (keyMask & 0x17f), ENCODED[157])))
				.getActiveNetworkInfo();
		if (activeNetworkInfo == null) {
			return false;
		}
		if (activeNetworkInfo.isConnected()) {
			LogUtils.LogDebug(TAG, decode(58, 389, ENCODED[187]) + activeNetworkInfo.getTypeName()
					+ decode(ENCODED[5], 103, ENCODED[54]));
			// A connection reported by the system is not enough on its own; the server must also
			// answer.
			return pingServer();
		}
		return false;
	}

	private static boolean pingServer() {
		try {
			// The target is the prefix from TraceConfig with a decoded path appended.
			String url = TraceConfig.getInstance().getPrefix() + decode(61, ENCODED[21], 63);
			final HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
			httpURLConnection.setRequestProperty(decode((byte) (ENCODED[305] + 1), 182, ENCODED[168]),
					decode((byte) -ENCODED[40], ENCODED[9], (byte) -ENCODED[323]));
			httpURLConnection.setRequestProperty(decode((byte) (ENCODED[305] + 1), 259, 43),
					decode(61, (short) (keyMask & 0x3ba), ENCODED[157]));
			// The connect wait and the wait for the answer are both bounded.
			httpURLConnection.setConnectTimeout(1500);
			httpURLConnection.setReadTimeout(1500);
			httpURLConnection.connect();
			byte connectedStart = ENCODED[310];
			short connectedOffset = (short) (connectedStart | 0xa8);
			LogUtils.LogDebug(TAG, decode(connectedStart, connectedOffset, (byte) (connectedOffset & 0x6b)));
			// This reads the response status, so a read timeout surfaces here as an IOException
			// and goes to the catch block.
			int status = httpURLConnection.getResponseCode();
			httpURLConnection.disconnect();
			// Only status 200 counts as reachable; any other code, such as 204 or 301, logs an
			// error and returns false.
			if (status == HttpURLConnection.HTTP_OK) {
				LogUtils.LogDebug(TAG, decode(44, 268, 43) + url
						+ decode((byte) (keyMask & 0x160), (short) -ENCODED[134], ENCODED[12]));
			} else {
				byte failedStart = ENCODED[15];
				LogUtils.LogError(TAG, decode(failedStart, (short) (failedStart | 0x144), (byte) -ENCODED[323]));
				return false;
			}
		} catch (final IOException ex) {
			// A malformed URL, refused connection or timeout all land here and count as no
			// network.
			LogUtils.LogError(TAG, decode(ENCODED[310], ENCODED[8], (byte) (ENCODED[192] + 1))
					+ ex.getMessage());
			return false;
		}
		return true;
	}

	// Builds an obfuscated string from the encoded table
	private static String decode(int start, int offset, int value) {
		// The output length is 66 - start, so a start of 58 yields 8 characters. The first
		// character is 110 - value, and each later one adds data[index] - 2, reading from
		// ENCODED[offset + 5] onward. new String(out, 0) maps each byte to a char with a zero high
		// byte, and intern returns the shared instance.
		int length = 66 - start;
		byte[] data = ENCODED;
		byte[] out = new byte[length];
		int index = offset + 4;
		int current = 110 - value;
		int pos = 0;
		while (true) {
			out[pos] = (byte) current;
			if (++pos == length) {
				return new String(out, 0).intern();
			}
			index++;
			current = current + data[index] - 2;
		}
	}

	private static void initEncodedData() {
		ENCODED = new byte[] { 65, -95, 113, -66, 19, 16, 3, 47, 2, -1, 5, -80, 69, 7, -1, 0, 10, 0, 7, -5, -69, 75, 7, 8, -13,
				15, -2, -7, 17, -82, 69, 14, 1, 2, -7, 0, 19, -9, 8, 1, -62, -12, 71, 15, 2, -1, 5, -54, -24, 22, -1,
				15, -11, -60, 78, -81, 80, 3, -77, 80, -7, 17, 5, -6, 5, -5, -73, 69, 14, 1, 2, -7, 0, 19, -9, 15, -11,
				13, 7, -6, 71, -13, 16, 3, 3, -42, 46, 1, 2, -7, 0, 19, -9, 15, -11, 13, 7, 14, 1, 2, -7, 0, 19, -9, 15,
				-11, 13, 7, 69, 14, 1, 2, -7, 0, 19, -13, 1, -52, -12, 37, 39, -1, 0, 10, 0, 7, -5, -69, 67, 4, 19, 3,
				-18, 13, -74, 75, 7, 8, -13, 15, -2, -7, 17, -82, 69, 14, 1, 2, -7, 0, 19, -9, 15, -11, 13, 7, -73, 11,
				5, 6, -12, -2, 2, 0, 1, -9, -31, 48, 25, 17, 5, -6, 5, -5, -22, 35, -17, 21, -13, -17, 21, 0, 4, 6, 15,
				-15, 15, 32, -12, 15, -67, 22, 40, 0, 11, 8, 46, 1, 2, -7, 0, 19, -9, 15, -11, 13, 7, -87, 69, 7, -1, 0,
				10, -4, 1, -52, -12, 69, 7, -1, 0, 10, 0, 7, -5, -69, 85, 3, -17, 21, 3, 0, -81, 69, 14, -9, 3, -53, 25,
				17, 5, -6, 5, -5, -73, 69, 14, 1, 2, -7, 0, 19, -9, 15, -11, 13, 7, -87, 69, 7, -5, 15, -5, 0, 46, 1, 2,
				-7, 0, 19, -9, 8, 1, 46, 1, 2, -7, 0, 19, -9, 15, -11, 13, 7, -87, 85, 4, -16, 2, 4, 16, 2, -81, 10, 15,
				-8, 16, -1, -4, -3, -52, 66, -7, 17, -68, 55, 14, 1, 2, -62, 23, 14, 1, 2, -7, 0, 19, -9, 15, -11, 13,
				7, 8, -26, 7, -5, 15, -5, 0, 32, -7, -2, 1, -66, 86, -3, -77, 69, 7, -1, 0, 10, -73, 72, 11, 5, -80, 75,
				7, 8, -13, 15, -2, -7, 17, -82, 69, 14, 1, 2, -7, 0, 19, -9, 8, 1, -76, 81, 1, -76, 79, 10, -7, 10, -9,
				9, -2, -5, -67, 85, -8, 13, -13, 16, -67, -12, 40, 29, 10, 5, -1, 7, -5, -68, 25, 17, 5, -6, 5, -5, -73 };
		// With 220, keyMask & 0x17f stays 220, keyMask & 0x3ba gives 152, and keyMask & 0x160
		// gives 64.
		keyMask = 220;
	}
}
