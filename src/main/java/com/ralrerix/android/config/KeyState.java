/*
 * Holds a key's enabled, version, locked, sealed and exported values and round-trips them through
 * a fixed 8-byte record. toBytes writes them in that order and the byte-array constructor reads
 * them back in the same order, so the two must change together. I/O failures are logged stack
 * frame by stack frame rather than thrown.
 */
package com.ralrerix.android.config;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class KeyState {
    private boolean enabled;
    
    private int version;
    
    private boolean locked;
    
    private boolean sealed;
    
    private boolean exported;
    
    public KeyState(boolean enabled, int version, boolean locked, boolean sealed, boolean export) {
        super();
        this.enabled = enabled;
        this.version = version;
        this.locked = locked;
        this.sealed = sealed;
        this.exported = export;
    }
    
    public int getVersion() {
        return version;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public boolean isExported() {
        return exported;
    }
    
    public boolean isLocked() {
        return locked;
    }
    
    public boolean isSealed() {
        return sealed;
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        
        if (obj != null && obj instanceof KeyState) {
            KeyState that = (KeyState) obj;
            
            // Equal only when all five fields match; null or any other type yields false.
            result = that.enabled == this.enabled && that.version == this.version && that.locked == this.locked
                    && that.sealed == this.sealed && that.exported == this.exported;
        }
        
        return result;
    }
    
    public byte[] toBytes() {
        // Layout is enabled, version, locked, sealed, exported, one byte per flag and four
        // big-endian bytes for version; e.g. enabled=true, version=3, the rest false gives 01 00
        // 00 00 03 00 00 00.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeBoolean(enabled);
            dos.writeInt(version);
            dos.writeBoolean(locked);
            dos.writeBoolean(sealed);
            dos.writeBoolean(exported);
        } catch (IOException e) {
            logStackTrace(e);
            return null;
        } finally {
            closeQuietly(dos);
            closeQuietly(bos);
        }
        
        // Read after the finally block, which works because closing a ByteArrayOutputStream has no
        // effect and its buffer stays available.
        return bos.toByteArray();
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                logStackTrace(e);
            }
        }
    }

    /**
     * Logs each stack frame as its own error line and omits the exception message.
     */
    private static void logStackTrace(Exception e) {
        StackTraceElement[] stackTrace = e.getStackTrace();
        for (StackTraceElement element : stackTrace) {
            Log.e("MSTRKeyManager", element.toString());
        }
    }
    
    /**
     * A short array makes a read throw EOFException, which is logged; fields already read keep
     * their values and the rest stay at their defaults (false or 0).
     */
    public KeyState(byte[] bytes) {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bis);
        try {
            enabled = dis.readBoolean();
            version = dis.readInt();
            locked = dis.readBoolean();
            sealed = dis.readBoolean();
            exported = dis.readBoolean();
        } catch (IOException e) {
            logStackTrace(e);
        } finally {
            closeQuietly(dis);
            closeQuietly(bis);
        }
    }
}
