package com.ralrerix.android.resources;

/**
 * Menu resource IDs under type byte 0x0d, meant for MenuInflater.inflate. There are twelve
 * entries, indices 0x00 to 0x0b. The values are assigned at build time and can change.
 */
public final class MenuIds {
  public static final int annotation_edit_comment_menu = 0x7f0d0000;
  // aapt resource value: 0x7f0d0000
  
  public static final int annotation_edit_drawing_menu = 0x7f0d0001;
  // aapt resource value: 0x7f0d0001
  
  public static final int annotation_initial_menu = 0x7f0d0002;
  // aapt resource value: 0x7f0d0002
  
  public static final int delete_options = 0x7f0d0003;
  // aapt resource value: 0x7f0d0003
  
  public static final int document_viewer_menu = 0x7f0d0004;
  // aapt resource value: 0x7f0d0004
  
  public static final int folder_browse_menu = 0x7f0d0005;
  // aapt resource value: 0x7f0d0005
  
  public static final int inline_browser_menu = 0x7f0d0006;
  // aapt resource value: 0x7f0d0006
  
  public static final int multimedia_action_menu = 0x7f0d0007;
  // aapt resource value: 0x7f0d0007
  
  public static final int reset_options = 0x7f0d0008;
  // aapt resource value: 0x7f0d0008
  
  public static final int setting_failed_request_menu = 0x7f0d0009;
  // aapt resource value: 0x7f0d0009
  
  public static final int setting_log_menu = 0x7f0d000a;
  // aapt resource value: 0x7f0d000a
  
  public static final int setting_menu = 0x7f0d000b;
  // aapt resource value: 0x7f0d000b
  
}
