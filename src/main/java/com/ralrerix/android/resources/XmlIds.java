package com.ralrerix.android.resources;

/**
 * XML resource IDs under type byte 0x12. Read them with Resources.getXml, which returns a parser.
 */
public final class XmlIds {
  public static final int app_tracker = 0x7f120001;
  // aapt resource value: 0x7f120001
  
  public static final int filepaths = 0x7f120002;
  // aapt resource value: 0x7f120002
  
  public static final int global_tracker = 0x7f120003;
  // aapt resource value: 0x7f120003
  
  public static final int image_share_filepaths = 0x7f120004;
  // aapt resource value: 0x7f120004
  
  public static final int network_security_config = 0x7f120005;
  // aapt resource value: 0x7f120005
  
}
