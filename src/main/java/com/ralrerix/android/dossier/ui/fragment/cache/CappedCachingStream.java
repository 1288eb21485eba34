/*
 * Keeps an in-memory copy of at most the first limit bytes read through a wrapped stream and
 * returns every byte to the caller unchanged. Reads past the cap still pass through, but their
 * bytes are not stored.
 */
package com.ralrerix.android.dossier.ui.fragment.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CappedCachingStream extends ObservableInputStream {
    private ByteArrayOutputStream buffer = null;

    private int limit;

    public CappedCachingStream(String key, InputStream wrapped, int limit, ObservableInputStream.OnStreamClosedListener onStreamClosedListener) {
        super(key, wrapped, null, onStreamClosedListener);

        this.buffer = new ByteArrayOutputStream(limit);
        this.limit = limit;
    }

    public ByteArrayOutputStream getBuffer() {
        return buffer;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();

        if (b != -1) {
            if (getBuffer().size() < limit) {
                getBuffer().write(b);
            }
        }

        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length)
            throws IOException {
        int readCount = super.read(buffer, offset, length);
        if (readCount > 0) {
            // Only the room left under the cap is copied. With limit 100, 90 bytes already
            // buffered and 25 just read, min(25, 10) stores 10 bytes, and the buffer stops growing
            // from then on.
            int canStoreCount = Math.min(readCount, limit - getBuffer().size());
            if (canStoreCount > 0) {
                getBuffer().write(buffer, offset, canStoreCount);
            }
        }
        return readCount;
    }
}
