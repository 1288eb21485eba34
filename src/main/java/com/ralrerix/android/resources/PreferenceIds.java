package com.ralrerix.android.resources;

/**
 * Each ID packs 0xPPTTEEEE: package 0x7f, type byte 0x05, then a 16-bit entry index. aapt assigns
 * these at build time and they can change when resources are added or removed. Refer to them by
 * field name and never store the numbers.
 */
public final class PreferenceIds {
  /**
   * Indices run 0x0000 to 0x0011 with one per entry, in the order the fields are listed.
   */
  public static final int OverrideExistingPreferences = 0x7f050000;
  // aapt resource value: 0x7f050000
  
  public static final int abc_action_bar_embed_tabs = 0x7f050001;
  // aapt resource value: 0x7f050001
  
  public static final int abc_allow_stacked_button_bar = 0x7f050002;
  // aapt resource value: 0x7f050002
  
  public static final int abc_config_actionMenuItemAllCaps = 0x7f050003;
  // aapt resource value: 0x7f050003
  
  public static final int allowNonCertificatePinningServers = 0x7f050004;
  // aapt resource value: 0x7f050004
  
  public static final int display_alert_when_applying_url = 0x7f050005;
  // aapt resource value: 0x7f050005
  
  public static final int isTablet = 0x7f050006;
  // aapt resource value: 0x7f050006
  
  public static final int keep_screen_on_if_auto_refresh = 0x7f050007;
  // aapt resource value: 0x7f050007
  
  public static final int mt = 0x7f050008;
  // aapt resource value: 0x7f050008
  
  public static final int mtrl_btn_textappearance_all_caps = 0x7f050009;
  // aapt resource value: 0x7f050009
  
  public static final int mvo = 0x7f05000a;
  // aapt resource value: 0x7f05000a
  
  public static final int override_existing_settings = 0x7f05000b;
  // aapt resource value: 0x7f05000b
  
  public static final int override_locale_for_data_format = 0x7f05000c;
  // aapt resource value: 0x7f05000c
  
  public static final int photo_uploader_save_to_device = 0x7f05000d;
  // aapt resource value: 0x7f05000d
  
  public static final int slb = 0x7f05000e;
  // aapt resource value: 0x7f05000e
  
  public static final int supportSingleLogout = 0x7f05000f;
  // aapt resource value: 0x7f05000f
  
  public static final int useSystemBrowserForAuthentication = 0x7f050010;
  // aapt resource value: 0x7f050010
  
  public static final int use_sdk_bundle_image = 0x7f050011;
  // aapt resource value: 0x7f050011
  
}
