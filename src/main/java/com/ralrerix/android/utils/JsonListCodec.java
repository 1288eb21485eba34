package com.ralrerix.android.utils;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Encodes a list of strings as a JSON array and back (the stored passcode history), and encodes
 * bytes in base64 for Base64Codec (option flags: 8 = break lines, 16 = URL-safe alphabet).
 */
public class JsonListCodec {
    private static final int BREAK_LINES = 8;
    private static final int URL_SAFE = 16;

    public static String encode(List<String> list) {
        return new JSONArray(list).toString();
    }

    public static List<String> decode(String json) {
        List<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            // not a JSON array: no entries
        }
        return list;
    }

    public static String toJson(List<String> list) {
        return encode(list);
    }

    public static List<String> fromJson(String json) {
        return decode(json);
    }

    public static String encode(byte[] array, int options) {
        return Base64.encodeToString(array, flags(options)).trim();
    }

    public static byte[] decode(byte[] source, int offset, int length, int options) {
        return Base64.decode(source, offset, length, flags(options));
    }

    private static int flags(int options) {
        int flags = (options & BREAK_LINES) != 0 ? Base64.DEFAULT : Base64.NO_WRAP;
        return (options & URL_SAFE) != 0 ? flags | Base64.URL_SAFE : flags;
    }
}
