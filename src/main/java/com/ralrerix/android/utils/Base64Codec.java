package com.ralrerix.android.utils;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoder and decoder.
 */
public class Base64Codec {
  /**
   * Values are passed unchanged to JsonListCodec as its option flags.
   */
  public enum Base64Option {
    STANDARD(8),
    URLSAFE(24);

    private int mOptions;

    Base64Option(int options) {
      this.mOptions = options;
    }

    public int getOptions() {
      return mOptions;
    }
  }

  /**
   * Encodes bytes in base64 into a String
   * @param array    array of bytes to encode
   * @return         String containing base64-encoded byte array
   */
  public static String encode(byte[] array) {
    // Both one-argument overloads use URLSAFE, so data encoded with STANDARD must also be decoded
    // with STANDARD.
    return encode(array, Base64Option.URLSAFE);
  }

  private static byte[] toUtf8Bytes(String value) {
      return value.getBytes(StandardCharsets.UTF_8);
  }


  /**
   * Encodes bytes in base64 into a String
   * @param array    array of bytes to encode
   * @param opt      Base64 options
   * @return         String containing base64-encoded byte array
   */
  public static String encode(byte[] array, Base64Option opt) {
    return JsonListCodec.encode(array, opt.getOptions());
  }

  /**
   * Decodes and returns the byte array for a given string
   * @param encoded  string to decode
   * @return         byte array representing encoded data
   */
  public static byte[] decode(String encoded) {
    return decode(encoded, Base64Option.URLSAFE);
  }

  /**
   * Decodes and returns the byte array for a given string
   * @param encoded  string to decode
   * @param opt      Base64 options
   * @return         byte array representing encoded data
   */
  public static byte[] decode(String encoded, Base64Option opt) {
    // The text is turned into UTF-8 bytes and decoded over its full length.
    byte[] utf8 = toUtf8Bytes(encoded);
    return JsonListCodec.decode(utf8, 0, utf8.length, opt.getOptions());
  }
}
