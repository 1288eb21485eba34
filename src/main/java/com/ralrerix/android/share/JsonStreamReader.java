/*
 * Reads JSON text from a stream through an 8192-byte buffer and copies single values out as raw
 * text without building objects. nextByte feeds every parser method from the shared buffer,
 * position and limit, and currentByte holds the byte being examined. copyValue picks a copier by
 * the value's first byte, readValue and readNextValue turn its output into strings, and
 * copyRemaining drains the rest. The constructor already consumes the first non-whitespace byte,
 * such as an opening brace.
 */
package com.ralrerix.android.share;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JsonStreamReader {

    protected InputStream input;

    protected byte[] buffer = new byte[8192];

    protected int position;

    protected int limit;

    protected boolean eof;

    private int currentByte;

    public JsonStreamReader(InputStream inputStream) throws IOException {
        input = inputStream;
        skipWhitespace();
    }

    private boolean copyLiteral(OutputStream outputStream) throws IOException {

        StringBuilder builder = new StringBuilder();

        // Each comparison consumes a byte, so a failed partial match such as "tx" has already used
        // up the bytes it read.
        if (currentByte == 't' && nextByte() == 'r' && nextByte() == 'u'
                && nextByte() == 'e') {
            builder.append("true");
            currentByte = nextByte();
        } else if (currentByte == 'f' && nextByte() == 'a' && nextByte() == 'l'
                && nextByte() == 's' && nextByte() == 'e') {
            builder.append("false");
            currentByte = nextByte();
        } else if (Character.isDigit(currentByte) || currentByte == '-') {
            // A number starts with a digit or a minus sign and takes digits until the first
            // non-digit or the end of input, so "42," copies 42.
            do {
                builder.append((char) currentByte);
                currentByte = nextByte();
            } while (!eof && Character.isDigit(currentByte));
        } else {
            return false;
        }

        outputStream.write(builder.toString().getBytes());

        return true;
    }

    private void fillBuffer() throws IOException {
        position = 0;
        limit = 0;
        int bytesRead = input.read(buffer, position, buffer.length - position);
        if (bytesRead > 0) {
            limit = position + bytesRead;
        }
    }

    private byte[] getBuffer() {
        return buffer;
    }

    /**
     * Discards tab, newline, carriage return and space, then returns the next other byte, which is
     * consumed; returns -1 at the end of input.
     */
    private int nextNonWhitespace() throws IOException {
        do {
            byte next = nextByte();
            if (eof) {
                return -1;
            }
            if (next != '\t' && next != '\n' && next != '\r' && next != ' ') {
                return next;
            }
        } while (true);
    }

    public void skipWhitespace() throws IOException {
        nextNonWhitespace();
    }

    public String readValue() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        copyValue(buf);
        return buf.toString();
    }

    /**
     * Drops one non-whitespace byte before the value. After readValue returns "a" with its quotes
     * from "a":1, this skips the colon and returns 1.
     */
    public String readNextValue() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        copyNextValue(buf);
        return buf.toString();
    }

    public void readNextToken() throws IOException {
        currentByte = nextNonWhitespace();
    }

    public void copyNextValue(OutputStream outputStream) throws IOException {
        readNextToken();
        copyValue(outputStream);
    }

    private void copyNested(OutputStream outputStream, int startToken,
            int endToken) throws IOException {
        // Counts only start and end bytes. The first byte written is the start token, so levels
        // reaches 1 at once and the loop ends when it falls back to 0; [1,[2]] is copied whole.
        int levels = 0;

        do {
            outputStream.write(currentByte);

            if (currentByte == endToken) {
                --levels;
            } else if (currentByte == startToken) {
                ++levels;
            }

            if (levels <= 0) {
                break;
            }

            currentByte = nextByte();

            if (eof) {
                break;
            }
        } while (true);
    }

    public void copyRemaining(OutputStream outputStream) throws IOException {
        // The non-whitespace byte consumed here is dropped. Bytes already buffered are copied
        // first, then read switches to the stream itself, and the output stream is closed at the
        // end.
        readNextToken();
        byte[] remaining = new byte[65536];

        do {
            int bytesRead = read(remaining, 0, remaining.length);
            if (bytesRead <= 0) {
                break;
            }
            outputStream.write(remaining, 0, bytesRead);
        } while (true);

        outputStream.close();
    }

    protected void copyValue(OutputStream outputStream) throws IOException {
        currentByte = nextNonWhitespace();
        if (eof) {
            return;
        }

        // A leading comma separator is skipped, and a closing brace ends the object with nothing
        // copied.
        if (currentByte == ',') {
            currentByte = nextNonWhitespace();
        }

        if (currentByte == '}') {
            return;
        }

        switch (currentByte) {
        case '"':
        case '\'':
            outputStream.write((char) currentByte);
            // The quote byte is written on both sides because copyQuotedString leaves currentByte
            // unchanged.
            copyQuotedString(outputStream, (char) currentByte);
            outputStream.write((char) currentByte);
            break;
        case '[':
            copyNested(outputStream, '[', ']');
            break;
        case '{':
            copyNested(outputStream, '{', '}');
            break;
        default:
            copyLiteral(outputStream);
            break;
        }
    }

    private void copyQuotedString(OutputStream outputStream, char ending)
            throws IOException {
        do {
            byte next = nextByte();
            if (eof) {
                break;
            }
            if (next == ending) {
                break;
            }
            outputStream.write(next);
            // A backslash is copied together with the byte after it, so an escaped quote does not
            // end the string.
            if (next == '\\') {
                next = nextByte();
                if (eof) {
                    break;
                }
                outputStream.write(next);
            }
        } while (true);
    }

    private int readBuffered(byte[] bytes, int byteOffset, int byteLength)
            throws IOException {
        int bufferedSize = limit - position;
        // When the buffer is empty, a request of at least 8192 bytes reads straight from the input
        // into the caller's array. A smaller request with an empty buffer returns 0 without
        // refilling.
        if (bufferedSize <= 0 && byteLength >= getBuffer().length) {
            return input.read(bytes, byteOffset, byteLength);
        }
        if (bufferedSize < byteLength) {
            byteLength = bufferedSize;
        }
        System.arraycopy(getBuffer(), position, bytes, byteOffset, byteLength);
        position += byteLength;
        return byteLength;
    }

    public int read(byte[] bytes, int offset, int count) throws IOException {
        getBuffer();
        int lastIndex = offset + count;
        if (offset < 0 || count < 0 || lastIndex < 0
                || lastIndex > bytes.length) {
            throw new IndexOutOfBoundsException();
        }
        if (count == 0) {
            return 0;
        }
        int bytesRead = 0;
        do {
            int result = readBuffered(bytes, offset + bytesRead, count
                    - bytesRead);
            if (result <= 0) {
                // A failed first read passes its -1 or 0 straight back; a later one keeps the
                // count read so far.
                if (bytesRead == 0) {
                    bytesRead = result;
                }
                break;
            }
            bytesRead += result;
            if (bytesRead >= count) {
                break;
            }
            // After a partial read, stops when the input reports nothing available instead of
            // blocking for more.
            if (input != null && input.available() <= 0) {
                break;
            }
        } while (true);
        return bytesRead;
    }

    public byte nextByte() throws IOException {
        if (position >= limit) {
            fillBuffer();
            if (position >= limit) {
                eof = true;
                return -1;
            }
        }
        return buffer[position++];
    }
}
