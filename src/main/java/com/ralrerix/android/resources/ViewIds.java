package com.ralrerix.android.resources;

// View id constants. Constants declared here without a value are assigned elsewhere in the class.
public final class ViewIds
{

    /**
     * Fields are listed in case-sensitive ASCII order of their names. Upper-case names come first,
     * and '_' sorts after capitals and digits, so backButton, backToRegionsList and back_button
     * appear in that sequence. Any field without an initializer is a blank final. It must be
     * assigned exactly once before static initialization ends, or the class does not compile. It
     * is also not a constant expression, so it cannot be a switch case label or an annotation
     * argument, and its value is known only at run time.
     */
    public static final int HomeScreenItemContainer;
    public static final int HomeScreenItemImage;
    public static final int HomeScreenItemImageContainer;
    public static final int HomeScreenItemText;
    public static final int LDAP;
    public static final int LDAP_radio_button;
    public static final int LDAP_text;
    /**
     * A field with a literal initializer is a compile-time constant, and javac copies its number
     * into every class that reads it. Changing a value here has no effect on those classes until
     * they are recompiled. From here on the literal values rise with declaration order:
     * 2131296266, 2131296267, 2131296268, 2131296269.
     */
    public static final int LinearLayoutForHorizontalScrollView = 2131296266;
    public static final int ListViewInfo = 2131296267;
    public static final int ListViewText = 2131296268;
    public static final int ListViewWrapper = 2131296269;
    /**
     * The sequence skips 2131296270 even though no field is declared between ListViewWrapper and
     * RelativeLayout01. A literal therefore cannot be worked out from its neighbours' values. Read
     * it from the field itself.
     */
    public static final int RelativeLayout01 = 2131296271;
    public static final int ScrollView = 2131296274;
    public static final int TableLayout1 = 2131296275;
    public static final int TableRow1 = 2131296276;
    public static final int TableRow2 = 2131296277;
    public static final int TableRow3 = 2131296278;
    public static final int about = 2131296279;
    /**
     * These names sort as text, not by their numeric suffix, so _10 to _19 sit between _1 and _2.
     * For example, _0 is 2131296281 - 1 = 2131296280, _1 is 2131296281, _10 is 2131296283, _2 is
     * 2131296293 and _9 is 2131296312. Code that computes "action N" as the _0 value plus N would
     * get the wrong field for every N above 1.
     */
    public static final int accessibility_action_clickable_span = 2131296280;
    public static final int accessibility_custom_action_0 = 2131296281;
    public static final int accessibility_custom_action_1 = 2131296282;
    public static final int accessibility_custom_action_10 = 2131296283;
    public static final int accessibility_custom_action_11 = 2131296284;
    public static final int accessibility_custom_action_12 = 2131296285;
    public static final int accessibility_custom_action_13 = 2131296286;
    public static final int accessibility_custom_action_14 = 2131296287;
    public static final int accessibility_custom_action_15 = 2131296288;
    public static final int accessibility_custom_action_16 = 2131296289;
    public static final int accessibility_custom_action_17 = 2131296290;
    public static final int accessibility_custom_action_18 = 2131296291;
    public static final int accessibility_custom_action_19 = 2131296292;
    /**
     * _2 follows _19, so its value is eleven above _1 (2131296282 + 11 = 2131296293), not one
     * above.
     */
    public static final int accessibility_custom_action_2 = 2131296293;
    public static final int accessibility_custom_action_20 = 2131296294;
    public static final int accessibility_custom_action_21 = 2131296295;
    public static final int accessibility_custom_action_22 = 2131296296;
    public static final int accessibility_custom_action_23 = 2131296297;
    public static final int accessibility_custom_action_24 = 2131296298;
    public static final int accessibility_custom_action_25 = 2131296299;
    public static final int accessibility_custom_action_26 = 2131296300;
    public static final int accessibility_custom_action_27 = 2131296301;
    public static final int accessibility_custom_action_28 = 2131296302;
    public static final int accessibility_custom_action_29 = 2131296303;
    public static final int accessibility_custom_action_3 = 2131296304;
    public static final int accessibility_custom_action_30 = 2131296305;
    public static final int accessibility_custom_action_31 = 2131296306;
    public static final int accessibility_custom_action_4 = 2131296307;
    public static final int accessibility_custom_action_5 = 2131296308;
    public static final int accessibility_custom_action_6 = 2131296309;
    public static final int accessibility_custom_action_7 = 2131296310;
    public static final int accessibility_custom_action_8 = 2131296311;
    public static final int accessibility_custom_action_9 = 2131296312;
    /**
     * Here one value is skipped for one blank final: action0 is 2131296313, action_bar is
     * 2131296315, and action_annotation sits between them. That one-for-one match does not hold
     * across the class, as the entries around cert show. Nothing in this file fixes what a blank
     * final will equal.
     */
    public static final int action0 = 2131296313;
    public static final int action_annotation;
    public static final int action_bar = 2131296315;
    public static final int action_bar_activity_content = 2131296316;
    public static final int action_bar_border = 2131296317;
    public static final int action_bar_container = 2131296318;
    public static final int action_bar_root = 2131296319;
    public static final int action_bar_spinner;
    public static final int action_bar_subtitle = 2131296321;
    public static final int action_bar_tabs;
    public static final int action_bar_title;
    public static final int action_bar_toggle_icon = 2131296324;
    public static final int action_bar_toggle_view = 2131296325;
    public static final int action_button;
    public static final int action_container = 2131296327;
    public static final int action_context_bar = 2131296328;
    public static final int action_divider = 2131296329;
    public static final int action_help;
    public static final int action_image = 2131296331;
    public static final int action_learn_more;
    public static final int action_menu_divider = 2131296333;
    public static final int action_menu_presenter = 2131296334;
    public static final int action_mode_bar = 2131296335;
    public static final int action_mode_bar_stub = 2131296336;
    public static final int action_mode_close_button = 2131296337;
    public static final int action_offline_transaction;
    public static final int action_pageby_selection;
    public static final int action_progress_wheel;
    public static final int action_refresh;
    public static final int action_reprompt;
    public static final int action_settings;
    public static final int action_share;
    public static final int action_text;
    public static final int actionbar_title;
    public static final int actions = 2131296347;
    public static final int activity_chooser_view_content = 2131296348;
    public static final int actual_collaboration_panel_view;
    public static final int add = 2131296350;
    public static final int add_circle;
    public static final int add_comment;
    public static final int add_drawing;
    public static final int add_group;
    public static final int add_horizontal;
    public static final int add_to_group;
    public static final int add_to_library_badge;
    public static final int add_vertical;
    public static final int adjust_height = 2131296359;
    public static final int adjust_width = 2131296360;
    public static final int ads_remove_incorrect_char_hint = 2131296361;
    public static final int advancedSettingServer_remove_incorrect_char_hint;
    public static final int advanced_layout = 2131296363;
    public static final int advanced_log_level;
    public static final int advanced_max_log_size = 2131296365;
    public static final int advanced_options = 2131296366;
    public static final int advanced_server_info_content;
    public static final int advanced_settings;
    public static final int advanced_settings_add_new_server;
    public static final int advanced_settings_app_setting = 2131296370;
    public static final int advanced_settings_clear_cache;
    public static final int advanced_settings_layout = 2131296372;
    public static final int advanced_settings_overview = 2131296373;
    public static final int advanced_settings_path = 2131296374;
    public static final int advanced_settings_replace_http_switch;
    public static final int advanced_settings_replace_server_addr;
    public static final int advanced_settings_replace_server_name;
    public static final int advanced_settings_replace_server_path;
    public static final int advanced_settings_replace_server_port;
    public static final int advanced_settings_replace_server_type = 2131296380;
    public static final int advanced_settings_replace_switch_status_text;
    public static final int advanced_settings_server_delete_button;
    public static final int advanced_settings_server_info_delete_button;
    public static final int advanced_settings_server_info_view = 2131296384;
    public static final int advanced_settings_server_item_swipe;
    public static final int advanced_settings_server_list;
    public static final int advanced_settings_server_panel;
    public static final int advanced_settings_server_port = 2131296388;
    public static final int advanced_settings_server_tem_surface_view;
    public static final int advanced_settings_server_text;
    public static final int advanced_settings_server_type = 2131296391;
    public static final int advanced_settings_switch_or_text;
    public static final int advanced_title = 2131296393;
    public static final int ae_element_panel;
    public static final int ae_prompt_scanner_btn;
    public static final int ae_prompt_search_bar_space_between_serch_area_and_view_selected = 2131296396;
    public static final int ae_prompt_space_between_view_selected_and_switch_button = 2131296397;
    public static final int ae_promt_geo_icon_view;
    public static final int alertTitle = 2131296399;
    public static final int alignAnchorCenter = 2131296400;
    public static final int all = 2131296401;
    public static final int all_library_row;
    public static final int all_recommended_items_screen;
    public static final int alwaysScroll = 2131296405;
    public static final int always_add;
    public static final int annotation_container;
    public static final int annotation_icon;
    public static final int annotation_text = 2131296409;
    public static final int annotations;
    public static final int anonymous_button;
    public static final int anonymous_button_container;
    public static final int app_settings;
    public static final int aroundAnchor = 2131296414;
    public static final int async = 2131296415;
    public static final int auth_mode_container;
    public static final int auth_mode_header;
    public static final int auth_mode_list;
    public static final int auth_mode_text;
    public static final int authentication_button_bar = 2131296420;
    public static final int auto = 2131296421;
    public static final int autoSearchViewPager = 2131296422;
    public static final int auto_add_to_library_container;
    public static final int auto_add_to_library_image;
    public static final int auto_fit = 2131296425;
    public static final int auto_focus;
    public static final int average_age = 2131296427;
    public static final int average_age_name = 2131296428;
    public static final int backButton;
    public static final int backToRegionsList = 2131296430;
    public static final int back_button;
    public static final int back_in_invite_user;
    public static final int back_in_search;
    public static final int back_or_close;
    public static final int back_or_done_buttom;
    public static final int back_to_share = 2131296436;
    public static final int background_syncing_overview;
    public static final int background_syncing_setting = 2131296438;
    public static final int banner = 2131296439;
    public static final int barcode_camera_layout = 2131296440;
    public static final int barcode_edit_divider;
    public static final int barcode_edit_progress;
    public static final int barcode_flashlight_button;
    public static final int barcode_icon = 2131296444;
    public static final int barcode_input_message;
    public static final int barcode_keyboard_input;
    public static final int barcode_keyboard_input_card;
    public static final int barcode_keyboard_input_container;
    public static final int barcode_keyboard_layout;
    public static final int barcode_scanner_btn = 2131296450;
    public static final int barcode_sound_button;
    public static final int baseline = 2131296453;
    public static final int basic_options = 2131296454;
    public static final int bcr_back_button = 2131296455;
    public static final int bcr_done_button;
    public static final int bcr_done_separator;
    public static final int bcr_keypad_button;
    public static final int bcr_layout_back = 2131296459;
    public static final int bcr_review_button;
    public static final int bcr_review_separator;
    public static final int bcr_title;
    public static final int beginning = 2131296463;
    public static final int blocking = 2131296464;
    public static final int blue_dot;
    public static final int blueberry_group;
    public static final int bookmark_name;
    public static final int bottom = 2131296468;
    public static final int browser_actions_header_text = 2131296469;
    public static final int browser_actions_menu_item_icon = 2131296470;
    public static final int browser_actions_menu_item_text = 2131296471;
    public static final int browser_actions_menu_items = 2131296472;
    public static final int browser_actions_menu_view = 2131296473;
    /**
     * btn0 to btn9 are all blank finals. They cannot serve as switch case labels, so any dispatch
     * on them needs if/else comparisons. Their spacing is not fixed here either, so btnN must not
     * be derived as btn0 + N.
     */
    public static final int btn0;
    public static final int btn1;
    public static final int btn2;
    public static final int btn3;
    public static final int btn4;
    public static final int btn5;
    public static final int btn6;
    public static final int btn7;
    public static final int btn8;
    public static final int btn9;
    public static final int btnClear;
    public static final int btnDelete;
    public static final int btnEnter;
    public static final int btn_log_all;
    public static final int btn_log_debug;
    public static final int btn_log_error;
    public static final int btn_log_fatal;
    public static final int btn_log_message;
    public static final int btn_log_off;
    public static final int btn_log_warning;
    public static final int btn_send_request;
    public static final int bubblegum_group;
    public static final int build_number;
    public static final int bundle_web_static_resources;
    public static final int buttonPanel = 2131296498;
    public static final int button_bar = 2131296499;
    public static final int button_prompt_apply;
    public static final int button_selector = 2131296501;
    public static final int button_start_annotation;
    public static final int button_view = 2131296503;
    /**
     * The by_* sort entries take twelve consecutive values, 2131296504 to 2131296515, with no
     * blank final among them. Within each group the base name comes first, then _decrease, then
     * _increase, because 'd' sorts before 'i'.
     */
    public static final int by_date_added = 2131296504;
    public static final int by_date_added_decrease = 2131296505;
    public static final int by_date_added_increase = 2131296506;
    public static final int by_date_updated = 2131296507;
    public static final int by_date_updated_decrease = 2131296508;
    public static final int by_date_updated_increase = 2131296509;
    public static final int by_date_viewed = 2131296510;
    public static final int by_date_viewed_decrease = 2131296511;
    public static final int by_date_viewed_increase = 2131296512;
    public static final int by_dossier_name = 2131296513;
    public static final int by_dossier_name_decrease = 2131296514;
    public static final int by_dossier_name_increase = 2131296515;
    public static final int cache_date = 2131296516;
    public static final int cal_icon_text;
    public static final int cal_selection_card_view;
    public static final int cal_selection_month_date_container;
    public static final int calendar_day_picker_cancel_button;
    public static final int calendar_day_picker_confirm_button;
    public static final int calendar_day_picker_selected_container;
    public static final int calendar_list_month_info = 2131296523;
    public static final int camera_layout = 2131296524;
    public static final int cancel_action = 2131296525;
    public static final int cancel_button;
    public static final int cancel_download_button = 2131296527;
    public static final int cancel_textView;
    public static final int cancel_textview;
    public static final int card_background;
    public static final int card_background_theme2_space;
    public static final int card_container = 2131296532;
    public static final int card_dossier;
    public static final int card_image;
    public static final int card_rsd;
    public static final int card_scrollview;
    public static final int card_view;
    public static final int center = 2131296538;
    public static final int centerCrop = 2131296539;
    /**
     * centerInside is 2131296540 and cert is 2131296544. Only the blank center_edit_text lies
     * between them, yet three values are skipped. The number of blank finals between two literals
     * does not predict the gap.
     */
    public static final int centerInside = 2131296540;
    public static final int center_edit_text;
    public static final int cert = 2131296544;
    public static final int certificate_by_and_time = 2131296545;
    public static final int certified_icon = 2131296546;
    public static final int certified_icon_top = 2131296547;
    public static final int certified_layout;
    public static final int certified_text = 2131296549;
    /**
     * certified_text is 2131296549 and change_color is 2131296551, with no field declared between
     * them. 2131296550 is not held by any field shown here.
     */
    public static final int change_color = 2131296551;
    public static final int change_password;
    public static final int change_server;
    public static final int change_server_container;
    public static final int change_server_title = 2131296555;
    public static final int changepassword = 2131296556;
    public static final int chapter_list;
    public static final int chapter_list_window = 2131296558;
    public static final int chapterlist_chapter_item;
    public static final int chapterlist_chapter_item_selected_icon;
    public static final int chapterlist_page_item;
    public static final int chapterlist_page_item_selected_icon;
    public static final int chapters;
    public static final int charging;
    public static final int check_box;
    public static final int check_box_every_chapter = 2131296566;
    public static final int check_box_every_page = 2131296567;
    public static final int check_button;
    public static final int check_icon;
    public static final int check_mark_content_dossier_page = 2131296570;
    public static final int check_mark_content_indv_viz = 2131296571;
    public static final int check_mark_content_pages_viz = 2131296572;
    public static final int check_mark_current_chapter = 2131296573;
    public static final int check_mark_current_dossier = 2131296574;
    public static final int check_mark_current_page = 2131296575;
    public static final int checkbox = 2131296576;
    public static final int checkbox_checked;
    public static final int checkbox_show_welcome_page;
    public static final int checkbox_unchecked;
    public static final int checkcache_progress_bar = 2131296580;
    public static final int checked = 2131296581;
    public static final int chronometer = 2131296582;
    public static final int clearAllNotifications;
    public static final int clear_all_button;
    public static final int clear_cache;
    public static final int clear_log;
    public static final int clear_signature = 2131296587;
    public static final int clear_warn_info = 2131296588;
    public static final int clear_web_view;
    public static final int client_cert_login_cancel;
    public static final int client_cert_login_container;
    public static final int client_cert_login_fields;
    public static final int client_cert_login_ok;
    public static final int client_cert_login_progress;
    public static final int client_cert_login_status_msg;
    public static final int client_cert_login_title;
    public static final int client_certificate;
    public static final int closeButton;
    public static final int close_button;
    public static final int collaboratioin_post_progress_wheel;
    public static final int collaboration_action_bar_close_icon;
    public static final int collaboration_action_bar_new_comment_icon;
    public static final int collaboration_at_user_and_post_layout;
    public static final int collaboration_at_user_layout;
    public static final int collaboration_at_user_layout_layout_and_divider_above_it;
    public static final int collaboration_comment_area;
    public static final int collaboration_comment_at_user;
    public static final int collaboration_comment_edit_top_area;
    public static final int collaboration_comment_mask_when_jumping_from_notification;
    public static final int collaboration_comment_post_button_layout = 2131296612;
    public static final int collaboration_comment_post_in_phone;
    public static final int collaboration_container_in_phone = 2131296614;
    public static final int collaboration_exception_layout;
    public static final int collaboration_panel_action_bar;
    public static final int collaboration_panel_comment_has_been_deleted;
    public static final int collaboration_panel_content_below_action_bar;
    public static final int collaboration_search_result_item_dossier_certifier = 2131296619;
    public static final int collaboration_search_result_item_dossier_owner = 2131296620;
    public static final int collaboration_search_result_item_image_container = 2131296621;
    public static final int collaboration_search_result_name_layout = 2131296622;
    public static final int collaboration_search_result_owner_or_certifier = 2131296623;
    public static final int collaboration_top_fake_view;
    public static final int collaboration_total_number;
    public static final int collaboration_user_search_layout;
    public static final int color_blue;
    public static final int color_green;
    public static final int color_group = 2131296630;
    public static final int color_red;
    public static final int color_yellow;
    public static final int column = 2131296633;
    public static final int columnWidth = 2131296634;
    public static final int column_reverse = 2131296635;
    public static final int comment_scroll_view;
    public static final int comment_text;
    public static final int comment_writting_view_in_phone = 2131296638;
    public static final int comments_loading_in_phone;
    public static final int comments_section_layout;
    public static final int completion_time;
    public static final int condition;
    public static final int condition2;
    public static final int confirm_button;
    public static final int confirm_password;
    public static final int confirm_password_divider;
    public static final int confirmpassword_edit = 2131296647;
    public static final int confirmpassword_text = 2131296648;
    public static final int connect_fail = 2131296649;
    public static final int connect_to_server_button = 2131296650;
    public static final int connected_logo = 2131296651;
    public static final int connection_timed_out_layout;
    public static final int connectivity_settings;
    public static final int container;
    public static final int content;
    public static final int contentPanel = 2131296656;
    public static final int content_container;
    public static final int content_dossier_page = 2131296658;
    public static final int content_icon_collapsed = 2131296659;
    public static final int content_icon_not_collapsed = 2131296660;
    public static final int content_individual_viz = 2131296661;
    public static final int content_pages_viz = 2131296662;
    public static final int content_section_layout = 2131296663;
    public static final int context_menu_name;
    public static final int control_bar;
    public static final int coordinator = 2131296666;
    public static final int copy_link_icon;
    public static final int copy_link_text = 2131296668;
    public static final int copyright;
    public static final int count_number_or_trash;
    public static final int cover_image;
    public static final int credential_container;
    public static final int credential_input_container;
    public static final int cross_in_library;
    public static final int cross_in_search;
    public static final int cross_or_history_buttom;
    public static final int currentItem = 2131296677;
    public static final int currentSelection = 2131296678;
    public static final int current_chapter = 2131296679;
    public static final int current_chapter_layout = 2131296680;
    public static final int current_dossier = 2131296681;
    public static final int current_dossier_layout = 2131296682;
    public static final int current_page = 2131296683;
    public static final int current_page_layout = 2131296684;
    public static final int current_value;
    public static final int current_value_content;
    public static final int custom = 2131296687;
    public static final int customPanel = 2131296688;
    public static final int custom_authentication_view;
    public static final int custom_button;
    public static final int custom_login;
    public static final int d = 2131296692;
    public static final int dark = 2131296693;
    public static final int dash_between_start_label_and_end_label;
    public static final int date_month_container = 2131296695;
    public static final int date_pick_sub_panel_month_date_container;
    public static final int date_pick_sub_panel_month_text;
    public static final int date_pick_sub_panel_title_banner;
    public static final int date_pick_sub_panel_title_month_info_layout;
    public static final int date_pick_sub_panel_title_month_left_arrow;
    public static final int date_pick_sub_panel_title_month_right_arrow;
    public static final int date_pick_sub_panel_today;
    public static final int date_pick_sub_panel_year_month_text;
    public static final int date_pick_sub_panel_year_text;
    public static final int date_picker_view_clearall = 2131296705;
    public static final int date_picker_view_selected_list_view;
    public static final int date_time_fragment_container = 2131296707;
    public static final int date_time_month_container_land = 2131296708;
    public static final int date_time_month_header_view;
    public static final int date_time_month_label_land;
    public static final int date_time_time_container = 2131296711;
    public static final int date_time_time_picker = 2131296712;
    public static final int date_time_toggle_button = 2131296713;
    public static final int date_time_year_inner_picker_view;
    public static final int date_time_year_left_arrow;
    public static final int date_time_year_picker_container = 2131296716;
    public static final int date_time_year_right_arrow;
    public static final int date_year_picker = 2131296718;
    public static final int debug_settings_overview = 2131296719;
    public static final int decode;
    public static final int decode_failed;
    public static final int decode_succeeded;
    public static final int decor_content_parent = 2131296723;
    public static final int defaultButton;
    public static final int defaultInfoLayout = 2131296725;
    public static final int default_activity_button = 2131296726;
    public static final int default_dossier_image;
    public static final int default_header_arrow;
    public static final int default_header_content = 2131296729;
    public static final int default_header_progressbar;
    public static final int default_header_textview;
    public static final int default_header_time;
    public static final int default_image_view = 2131296733;
    public static final int default_imagekit_button;
    public static final int default_imagekit_button2;
    public static final int default_imagekit_description;
    public static final int default_imagekit_image;
    public static final int default_imagekit_layout;
    public static final int default_imagekit_title;
    public static final int default_project_authentication;
    public static final int default_rsd_image;
    public static final int default_server_authentication;
    public static final int delete;
    public static final int deleteButton;
    public static final int delete_button;
    public static final int delete_comment;
    public static final int delete_drawing;
    public static final int delete_group_button;
    public static final int delete_project;
    public static final int delete_server;
    public static final int delete_view;

}
