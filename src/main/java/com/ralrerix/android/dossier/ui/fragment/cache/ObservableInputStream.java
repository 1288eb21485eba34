/*
 * Wraps another InputStream and reports each successful read, each failure and the close to
 * optional listeners, passing data and exceptions through unchanged. Every overridden call
 * forwards to the wrapped stream first; a thrown exception goes to onReadError and is rethrown, so
 * the caller still sees it. The inherited read(byte[]) delegates to the three-argument read, so it
 * is observed as well.
 */
package com.ralrerix.android.dossier.ui.fragment.cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;

public class ObservableInputStream extends InputStream {
    private String name;
    private InputStream stream;
    private StreamReadListener readListener;
    private OnStreamClosedListener closeListener;

    public ObservableInputStream(String name, InputStream stream, StreamReadListener readListener,
                                 OnStreamClosedListener closeListener) {
        Executors.newSingleThreadExecutor();
        this.name = name;
        this.stream = stream;
        this.readListener = readListener;
        this.closeListener = closeListener;
    }

    /**
     * Either listener may be null. onBytesRead receives the caller's own buffer, so only the range
     * off to off + len holds the new bytes.
     */
    public interface StreamReadListener {
        void onBytesRead(byte[] data, int off, int len);

        void onByteRead(int value);

        void onReadError(Exception error);
    }

    public interface OnStreamClosedListener {
        void onClosed(ObservableInputStream tracker);
    }

    public String getName() {
        return name;
    }

    @Override
    public int available() throws IOException {
        try {
            return stream.available();
        } catch (Exception e) {
            if (readListener != null) {
                readListener.onReadError(e);
            }
            // Rethrowing a caught Exception compiles here because the try body can only throw
            // IOException or unchecked exceptions.
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        try {
            stream.close();
        } catch (Exception e) {
            if (readListener != null) {
                readListener.onReadError(e);
            }
            throw e;
        }
        // Reached only when the wrapped stream closed without throwing.
        if (closeListener != null) {
            closeListener.onClosed(this);
        }
    }

    @Override
    public int read() throws IOException {
        try {
            int value = stream.read();
            // End of stream (-1) is returned without being reported.
            if (readListener != null && value != -1) {
                readListener.onByteRead(value);
            }
            return value;
        } catch (Exception e) {
            if (readListener != null) {
                readListener.onReadError(e);
            }
            throw e;
        }
    }

    @Override
    public String toString() {
        return stream.toString();
    }

    @Override
    public int read(byte[] bytes, int off, int len) throws IOException {
        try {
            int actual = stream.read(bytes, off, len);
            // A read of 0 or -1 bytes is not reported; e.g. asking for 100 and getting 40 reports
            // bytes off to off + 40.
            if (readListener != null && actual > 0) {
                readListener.onBytesRead(bytes, off, actual);
            }
            return actual;
        } catch (Exception ex) {
            if (readListener != null) {
                readListener.onReadError(ex);
            }
            throw ex;
        }
    }
}
