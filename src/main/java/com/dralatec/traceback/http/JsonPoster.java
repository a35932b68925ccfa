/*
 * Sends a JSON object as a signed HTTP POST and returns the server's response. postJson adds two
 * headers, writes the current time into the caller's object, serializes it, signs the text with
 * DeviceInfoCollector.sign and splices the signature in before the final brace. It then passes the
 * text to setCompressedBody and executes the request through SslHttpClient. Each header, key,
 * charset and log text is rebuilt at run time by decodeString from encodedTable, and the static
 * fields are shared by every call.
 */
package com.dralatec.traceback.http;

import android.net.http.AndroidHttpClient;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.events.DeviceInfoCollector;
import com.dralatec.traceback.events.EventReporter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

/**
 Posts a JSONObject to the provided URL.
 */
public final class JsonPoster {
    private static final byte[] encodedTable = {2, -22, 119, 42, -8, -4, -6, -5, -15, -37, 42, 19, 11, -35, 27, -15, -1, 3, 30, -4, -2, 7, 0, -75, 20, 37, -15, 8, -15, 1, 1, -11, -14, 66, 7, -85, 20, -28, 16, -7, 9, -17, -73, 83, -22, 9, -17, -73, 76, -2, -7, -17, 6, -11, 4, 2, -87, 83, -19, -7, 5, -82, 79, -18, 11, -4, -15, 1, -11, -75, 63, 8, -6, -1, -2, -17, 10, -4, -18, -5, -72, 65, 5, 2, -15, 7, 1, -79, -18, 65, 9, -4, -7, -1, -60, -30, 40, -5, 2, -19, 5, 2, -75, 20, 37, -15, 8, -15, 1, 1, -11, -5, 11, -4, -8, -7, -10, -6, 15, -15, 2, -5, -67, 55, 5, -8, -5, -55, -31, 63, 1, -11, 13, -3, -18, 11, -59, 52, -5, -18, -61, 7, -5, -18, -29, 7, 15, -21, 3, 40, -5, 2, -19, 5, 2, -75, 67, 1, -13, -15, 87};
    /**
     * All bits are set, so mask & c keeps only the low byte of c; for example 0x390 & 255 gives
     * 0x90, or 144.
     */
    private static int mask = 255;
    private static int cursor = 0;
    private static int step = 1;

    /**
     Posts a JSONObject to the provided URL. The post is signed.
     @param data - JSONObject to post
     @param url - url to post data
     @return HttpResponse with the post response data.
     */
    public static HttpResponse postJson(JSONObject data, String url) throws Exception {
        final HttpClient client = new SslHttpClient();

        HttpPost httpPost = new HttpPost(url);
        short headerIndex = (short)(mask & 0x390);
        byte headerLength = (byte)(mask & 0x2f);
        httpPost.addHeader(decodeString(headerIndex, headerLength, (byte)(headerLength + 2)), decodeString((short)(mask & 0x16b), (byte) -encodedTable[37], encodedTable[11]));
        httpPost.addHeader(decodeString(encodedTable[132], (byte)(mask & 0x2c), (byte)(mask & 0x33)), decodeString((short)(mask & 0x38d), encodedTable[123], encodedTable[132]));

// add timestamp to input
        long timestamp = Calendar.getInstance().getTimeInMillis();
        // The key goes into the caller's own JSONObject, so it stays there after the call and a
        // repeated call overwrites it.
        data.put(decodeString((short)(mask & 0x16a), (byte)(mask & 0x39), encodedTable[22]), timestamp);

        final String dataStr = data.toString();
        // The signature is computed over the full text, timestamp included, before the brace is
        // removed.
        final String signature = DeviceInfoCollector.sign(dataStr);
        // strip the closing brace so the signature can be appended inside the object
        final String filteredDataStr = dataStr.substring(0, dataStr.lastIndexOf(125));
        String sigStr = filteredDataStr + decodeString(encodedTable[14], encodedTable[137], (byte) -encodedTable[80]) + signature + decodeString((short)(mask & 0x39b), (byte)(mask & 0x39), (byte) -encodedTable[61]);
        setCompressedBody(httpPost, sigStr);

        // Any failure from the client reaches the caller as an exception.
        return client.execute(httpPost);
    }


    private static void setCompressedBody(HttpPost post, String body) {
        try {
            byte[] bytes = body.getBytes(decodeString((short)(mask & 0x389), (byte)(mask & 0x36), (byte) -encodedTable[128]));
            // The resolver comes from EventReporter's context, so that context must be set first;
            // the gzip header is set only when the character count exceeds the platform minimum.
            if (body.length() > AndroidHttpClient.getMinGzipSize(EventReporter.getInstance().getContext().getContentResolver())) {
                cursor = (step + 123) % 128;
                post.setHeader(decodeString((short)(mask & 0x15b), (byte)(mask & 0x2b), (byte)(mask & 0x31)), decodeString((short)(mask & 0x38d), encodedTable[123], encodedTable[132]));
                cursor = (step + 57) % 128;
            }
            // getCompressedEntity gzips only data long enough to pass the platform minimum and
            // otherwise stores it unchanged.
            post.setEntity(AndroidHttpClient.getCompressedEntity(bytes, EventReporter.getInstance().getContext().getContentResolver()));
        } catch (UnsupportedEncodingException e) {
            short tagIndex = encodedTable[16];
            LogUtils.LogError(decodeString(tagIndex, (byte)(tagIndex & 0x2c), (byte)(mask & 0x21)), decodeString((short)(mask & 0x21), encodedTable[22], (byte)(encodedTable[22] | 0x20)) + e.getLocalizedMessage());
        } catch (IOException e) {
            short tagIndex = encodedTable[16];
            LogUtils.LogError(decodeString(tagIndex, (byte)(tagIndex & 0x2c), (byte)(mask & 0x21)), decodeString((short)(mask & 0x21), encodedTable[22], (byte)(encodedTable[22] | 0x20)) + e.getLocalizedMessage());
        }
    }

    // Decodes a string out of encodedTable.
    private static String decodeString(int index, short length, short start) {
        // The first output byte is j, and each later one adds encodedTable[decodeIndex] + 4 to the
        // previous one; decodeIndex is incremented before each read, so reading starts at index +
        // 5.
        int encodeIndex = -1, decodeIndex = index + 4, j = 116 - start;
        // The output holds 59 - length bytes; for example a length of 47 (0x2f & mask) yields 12
        // bytes, so length must stay below 59 or the first write fails.
        byte[] decodedArray = new byte[59 - length];

        int targetLength = decodedArray.length - 1;

        do {
            decodedArray[++encodeIndex] = (byte)j;
            decodeIndex++;
            if (encodeIndex == targetLength)
                break;
            j += encodedTable[decodeIndex] + 4;
            int n = cursor + 47;
            step = n % 128;
        } while (true);
        // The constructor with a zero high byte maps each byte to the char of its unsigned value,
        // and intern returns the shared instance for equal text.
        return new String(decodedArray, 0).intern();
    }
}
