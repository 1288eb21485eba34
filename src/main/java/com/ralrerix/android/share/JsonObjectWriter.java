/*
 * Streams one JSON object. The constructor writes the opening brace, callers then alternate
 * writeName with value text sent through write or getOutput, and endObject writes the closing
 * brace and closes the stream.
 */
package com.ralrerix.android.share;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a JSON object to an output stream.
 */
public class JsonObjectWriter
{
    public JsonObjectWriter(OutputStream outputStream) throws IOException
    {
        out = new BufferedOutputStream(outputStream, 65536);
        beginObject();
    }

    public void beginObject() throws IOException
    {
        write("{");
    }

    public void endObject() throws IOException
    {
        write("}");
        out.close();
    }

    public OutputStream getOutput()
    {
        return out;
    }

    public void write(String value) throws IOException
    {
        out.write(value.getBytes());
    }

    public void writeName(String name) throws IOException
    {
        // depth counts the names written, not the nesting level, and every name after the first
        // gets a comma first: names a then b produce "a": and later ,"b":.
        if (depth++ != 0) {
            write(",");
        }

        if (name.startsWith("\"") || name.startsWith("'")) {
            write(name);
        } else {
            write("\"" + name + "\"");
        }
        write(":");
    }

    private int depth = 0;

    private OutputStream out;
}
