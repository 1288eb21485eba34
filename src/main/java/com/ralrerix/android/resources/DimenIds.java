package com.ralrerix.android.resources;

/**
 * Every constant here shares type byte 0x0a, so all of them are one aapt resource type whatever
 * the class name says. For example, user_search_min_visible_item_count = 0x7f0a0020 is package
 * 0x7f, type 0x0a and entry 0x20, which is 32. Read each one with the Resources getter that
 * matches its declared resource type, because a mismatched getter throws
 * Resources.NotFoundException. The IDs come from the build and can shift when resources change, so
 * refer to them by name only.
 */
public final class DimenIds {
  public static final int COLUMN_OF_CARDVIEW = 0x7f0a0000;
  // aapt resource value: 0x7f0a0000
  
  public static final int abc_config_activityDefaultDur = 0x7f0a0001;
  // aapt resource value: 0x7f0a0001
  
  public static final int abc_config_activityShortDur = 0x7f0a0002;
  // aapt resource value: 0x7f0a0002
  
  public static final int app_bar_elevation_anim_duration = 0x7f0a0003;
  // aapt resource value: 0x7f0a0003
  
  public static final int banner_normal_message_duration = 0x7f0a0004;
  // aapt resource value: 0x7f0a0004
  
  public static final int banner_normal_message_with_close_button_duration = 0x7f0a0005;
  // aapt resource value: 0x7f0a0005
  
  public static final int bottom_sheet_slide_duration = 0x7f0a0006;
  // aapt resource value: 0x7f0a0006
  
  public static final int button_pressed_animation_delay = 0x7f0a0007;
  // aapt resource value: 0x7f0a0007
  
  public static final int button_pressed_animation_duration = 0x7f0a0008;
  // aapt resource value: 0x7f0a0008
  
  public static final int cancel_button_image_alpha = 0x7f0a0009;
  // aapt resource value: 0x7f0a0009
  
  public static final int config_progressAnimTime = 0x7f0a000a;
  // aapt resource value: 0x7f0a000a
  
  public static final int config_tooltipAnimTime = 0x7f0a000b;
  // aapt resource value: 0x7f0a000b
  
  public static final int design_snackbar_text_max_lines = 0x7f0a000c;
  // aapt resource value: 0x7f0a000c
  
  public static final int design_tab_indicator_anim_duration_ms = 0x7f0a000d;
  // aapt resource value: 0x7f0a000d
  
  public static final int dossier_library_pull_to_refresh_duration = 0x7f0a000e;
  // aapt resource value: 0x7f0a000e
  
  public static final int global_search_recent_keywords_max_rows = 0x7f0a000f;
  // aapt resource value: 0x7f0a000f
  
  public static final int google_play_services_version = 0x7f0a0010;
  // aapt resource value: 0x7f0a0010
  
  public static final int grid_action_menu_tab_font_size = 0x7f0a0011;
  // aapt resource value: 0x7f0a0011
  
  public static final int hide_password_duration = 0x7f0a0012;
  // aapt resource value: 0x7f0a0012
  
  public static final int imageDownloadRetryInterval = 0x7f0a0013;
  // aapt resource value: 0x7f0a0013
  
  public static final int library_action_bar_icon_text_visibility = 0x7f0a0014;
  // aapt resource value: 0x7f0a0014
  
  public static final int maxImageDownloadRetries = 0x7f0a0015;
  // aapt resource value: 0x7f0a0015
  
  public static final int mtrl_btn_anim_delay_ms = 0x7f0a0016;
  // aapt resource value: 0x7f0a0016
  
  public static final int mtrl_btn_anim_duration_ms = 0x7f0a0017;
  // aapt resource value: 0x7f0a0017
  
  public static final int mtrl_chip_anim_duration = 0x7f0a0018;
  // aapt resource value: 0x7f0a0018
  
  public static final int mtrl_tab_indicator_anim_duration_ms = 0x7f0a0019;
  // aapt resource value: 0x7f0a0019
  
  public static final int pdf_pop_up_animation_time = 0x7f0a001a;
  // aapt resource value: 0x7f0a001a
  
  public static final int recommendations_pop_up_animation_time = 0x7f0a001b;
  // aapt resource value: 0x7f0a001b
  
  public static final int rsd_tool_bar_header_animation_time = 0x7f0a001c;
  // aapt resource value: 0x7f0a001c
  
  public static final int search_box_fragment_animation_time = 0x7f0a001d;
  // aapt resource value: 0x7f0a001d
  
  public static final int show_password_duration = 0x7f0a001e;
  // aapt resource value: 0x7f0a001e
  
  public static final int status_bar_notification_info_maxnum = 0x7f0a001f;
  // aapt resource value: 0x7f0a001f
  
  public static final int user_search_min_visible_item_count = 0x7f0a0020;
  // aapt resource value: 0x7f0a0020
  
}
