package android.net.http;

import android.content.ContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Replacement for Android's AndroidHttpClient (not in any served package): only the gzip helpers
 * that the SDK calls.
 */
public final class AndroidHttpClient {
    /** Android's default minimum size, in bytes, of a body that is worth compressing. */
    public static final long DEFAULT_SYNC_MIN_GZIP_BYTES = 256;

    private AndroidHttpClient() {
    }

    public static long getMinGzipSize(ContentResolver resolver) {
        return DEFAULT_SYNC_MIN_GZIP_BYTES;
    }

    /**
     * @return the data gzipped, with a gzip content encoding, at or above the minimum size; the
     * plain bytes below it.
     */
    public static AbstractHttpEntity getCompressedEntity(byte[] data, ContentResolver resolver) throws IOException {
        if (data.length < getMinGzipSize(resolver)) {
            return new ByteArrayEntity(data);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream zipper = new GZIPOutputStream(bytes);
        zipper.write(data);
        zipper.close();
        ByteArrayEntity entity = new ByteArrayEntity(bytes.toByteArray());
        entity.setContentEncoding("gzip");
        return entity;
    }
}
