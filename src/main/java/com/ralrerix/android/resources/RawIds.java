package com.ralrerix.android.resources;

/**
 * Raw resource IDs under type byte 0x0e, opened with Resources.openRawResource, which returns the
 * file bytes as stored. AuthConfig.readRawResource reads authentication_settings and
 * authentication_settings_default this way and passes the text to JSONObject. Each of those two
 * files must therefore hold one JSON object, or the whole authentication load is abandoned.
 */
public final class RawIds {
  /**
   * The IDs come from the build and can change when raw files are added or removed. Refer to them
   * by field name only.
   */
  public static final int app = 0x7f0e0000;
  // aapt resource value: 0x7f0e0000
  
  public static final int authentication_customization = 0x7f0e0001;
  // aapt resource value: 0x7f0e0001
  
  public static final int authentication_settings = 0x7f0e0002;
  // aapt resource value: 0x7f0e0002
  
  public static final int authentication_settings_default = 0x7f0e0003;
  // aapt resource value: 0x7f0e0003
  
  public static final int beep = 0x7f0e0004;
  // aapt resource value: 0x7f0e0004
  
  public static final int default_config = 0x7f0e0005;
  // aapt resource value: 0x7f0e0005
  
  public static final int default_config_url = 0x7f0e0006;
  // aapt resource value: 0x7f0e0006
  
  public static final int dossier_json_sample = 0x7f0e0007;
  // aapt resource value: 0x7f0e0007
  
  public static final int dossier_preload_list = 0x7f0e0008;
  // aapt resource value: 0x7f0e0008
  
  public static final int format_config_da_dk = 0x7f0e0009;
  // aapt resource value: 0x7f0e0009
  
  public static final int format_config_de_ch = 0x7f0e000a;
  // aapt resource value: 0x7f0e000a
  
  public static final int format_config_de_de = 0x7f0e000b;
  // aapt resource value: 0x7f0e000b
  
  public static final int format_config_en_gb = 0x7f0e000c;
  // aapt resource value: 0x7f0e000c
  
  public static final int format_config_en_us = 0x7f0e000d;
  // aapt resource value: 0x7f0e000d
  
  public static final int format_config_es_es = 0x7f0e000e;
  // aapt resource value: 0x7f0e000e
  
  public static final int format_config_es_us = 0x7f0e000f;
  // aapt resource value: 0x7f0e000f
  
  public static final int format_config_fr_be = 0x7f0e0010;
  // aapt resource value: 0x7f0e0010
  
  public static final int format_config_fr_ch = 0x7f0e0011;
  // aapt resource value: 0x7f0e0011
  
  public static final int format_config_fr_fr = 0x7f0e0012;
  // aapt resource value: 0x7f0e0012
  
  public static final int format_config_it_ch = 0x7f0e0013;
  // aapt resource value: 0x7f0e0013
  
  public static final int format_config_it_it = 0x7f0e0014;
  // aapt resource value: 0x7f0e0014
  
  public static final int format_config_ja_jp = 0x7f0e0015;
  // aapt resource value: 0x7f0e0015
  
  public static final int format_config_ko_kr = 0x7f0e0016;
  // aapt resource value: 0x7f0e0016
  
  public static final int format_config_nl_bl = 0x7f0e0017;
  // aapt resource value: 0x7f0e0017
  
  public static final int format_config_nl_nl = 0x7f0e0018;
  // aapt resource value: 0x7f0e0018
  
  public static final int format_config_pl_pl = 0x7f0e0019;
  // aapt resource value: 0x7f0e0019
  
  public static final int format_config_pt_br = 0x7f0e001a;
  // aapt resource value: 0x7f0e001a
  
  public static final int format_config_ru_ru = 0x7f0e001b;
  // aapt resource value: 0x7f0e001b
  
  public static final int format_config_sv_se = 0x7f0e001c;
  // aapt resource value: 0x7f0e001c
  
  public static final int format_config_zh_cn = 0x7f0e001d;
  // aapt resource value: 0x7f0e001d
  
  public static final int format_config_zh_tw = 0x7f0e001e;
  // aapt resource value: 0x7f0e001e
  
  public static final int gtm_default = 0x7f0e001f;
  // aapt resource value: 0x7f0e001f
  
  public static final int initialize = 0x7f0e0020;
  // aapt resource value: 0x7f0e0020
  
  public static final int login_customization = 0x7f0e0021;
  // aapt resource value: 0x7f0e0021
  
}
