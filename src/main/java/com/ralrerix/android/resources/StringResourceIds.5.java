package com.ralrerix.android.resources;

/*
 * String resource identifiers.
 */
public final class StringResourceIds {
    /**
     * Every field is a public static final int, so the fields that have a literal are compile-time
     * constants. The Java compiler copies those values into each class that reads them, so if a
     * number here changes, every class that uses it must be recompiled or it keeps the old value.
     * Fields declared without a literal are blank finals rather than constant expressions. They
     * are not copied into other classes, and they cannot serve as switch case labels. Moving a
     * field between the two forms therefore changes how the code that uses it compiles.
     */
    public static final int UNREAD_NOTIFICATIONS = 2131690706;
    public static final int UNSET;
    public static final int UNSUPPORTED_LINK;
    public static final int UNSUPPORTED_LINK_ERROR_CONTENT;
    public static final int UNSUPPORTED_LINK_ERROR_MESSAGE;
    public static final int UNSUPPORTED_PROMPT;
    public static final int UPDATED;
    public static final int UPDATED_ALREADY;
    /**
     * This field is eight declarations after UNREAD_NOTIFICATIONS, and its value is 2131690714 -
     * 2131690706 = 8 higher. So across this stretch each declaration takes the next integer,
     * including the ones written without a literal.
     */
    public static final int UPDATED_MSTR_MESSAGE = 2131690714;
    public static final int UPDATE_INTERVAL;
    public static final int UPDATE_INTERVAL_IN_HOURS;
    public static final int UPGRADE;
    public static final int UPGRADE_SERVER_TO_LOAD_HOME_SCREEN;
    /**
     * USER is 2131690719 and USER_COMMENTS two lines below is 2131690721. That keeps the same
     * one-per-declaration step, so USER_ACCOUNT sits at the position in between.
     */
    public static final int USER = 2131690719;
    public static final int USER_ACCOUNT;
    public static final int USER_COMMENTS = 2131690721;
    public static final int USER_DISABLED_ERROR;
    public static final int USER_NAME;
    public static final int USER_NOT_LINKED_ERROR;
    public static final int USER_NUM_IN_GROUP = 2131690725;
    public static final int USER_ONLY_CAP_FIRST_LETTER = 2131690726;
    public static final int USER_PRIVILEGE_MISSING_ERROR;
    public static final int USE_BADGE_TO_SCAN_QR_CODE;
    public static final int USE_HTTPS_TO_ACCESS_DOSSIER_SERVER = 2131690729;
    public static final int USE_HTTPS_TO_ACCESS_SERVER = 2131690730;
    public static final int VALUE_TOO_BIG;
    public static final int VALUE_TOO_SMALL;
    public static final int VERIFY_AND_RETRY_F0R_INCORRECT_CREDENTIALS;
    public static final int VERSION_NUMBER = 2131690734;
    public static final int VERSION_WARNING;
    public static final int VERSION_WARNING_SHORT;
    public static final int VIDEO_DOWNLOADING;
    public static final int VIEWED;
    public static final int VIEW_ALL = 2131690739;
    public static final int VIEW_DETAILS = 2131690740;
    /**
     * VIEW_DETAILS is 2131690740, and this next field jumps to 2131690744 with no declaration
     * between them. The values are therefore not a dense index. Code must not work out one
     * identifier by adding an offset to another, or count declarations to find a value, across
     * this point.
     */
    public static final int VIEW_LOG = 2131690744;
    /**
     * From here to the end the step is one per declaration again. VIEW_MORE is 2131690745, and
     * walk_through_icon, 356 declarations later, is 2131690745 + 356 = 2131691101.
     */
    public static final int VIEW_MORE = 2131690745;
    public static final int VIEW_SELECTED;
    public static final int VI_NOT_SUPPORTED_MSG;
    public static final int WAIT;
    public static final int WALK_THROUGH_CONTENT = 2131690749;
    public static final int WALK_THROUGH_NEGATIVE_BUTTON = 2131690750;
    public static final int WALK_THROUGH_POSITIVE_BUTTON = 2131690751;
    public static final int WANT_TO_OPEN_DOSSIER;
    public static final int WAREHOUSE = 2131690753;
    public static final int WARNINGS;
    public static final int WEB_AUTHENTICATION_ERROR;
    public static final int WEB_DAV_RESOURCE_NOT_FOUND;
    public static final int WEEKS;
    public static final int WEEKS_AGO = 2131690758;
    public static final int WEEK_AGO = 2131690759;
    public static final int WINDOWS;
    public static final int WIPE_DATA_ON_LOGOUT = 2131690761;
    public static final int WITH_COMMENTS = 2131690762;
    public static final int WITH_PRIVILEGES = 2131690763;
    public static final int WRITE_A_CAPTION;
    public static final int WRITE_A_COMMENT = 2131690765;
    public static final int X_ATTEMPTS_REMAIN_BEFORE_THE_APPLICATION_DATA_IS_RESTORED;
    public static final int X_NEW_NOTIFICATIONS;
    public static final int YEARS;
    public static final int YEAR_AGO;
    /**
     * YELLOW is 2131690770, which fits the step counted from VIEW_MORE: 2131690745 + 25
     * declarations = 2131690770.
     */
    public static final int YELLOW = 2131690770;
    public static final int YES;
    public static final int YESTERDAY;
    public static final int YESTERDAY_TIMESTAMP;
    public static final int YOUR_BROWSER_NOT_SUPPORT_HTML5 = 2131690774;
    public static final int YOUR_X_APP_SESSION_WILL_EXPIRE_SOON;
    /**
     * This field and YOU_ARE_INVITED_TO_X_ on the next line differ only by a trailing underscore.
     * They are separate fields with separate values, so switching one for the other picks a
     * different entry.
     */
    public static final int YOU_ARE_INVITED_TO_X = 2131690776;
    public static final int YOU_ARE_INVITED_TO_X_;
    public static final int YOU_HAVE_NEW_MESSAGE;
    public static final int YTD;
    public static final int ZIP_CODE_DIGITS;
    /**
     * Z_TO_A, and the lower-case a_to_z_order and z_to_a_order further down, are three distinct
     * fields. Name casing is part of each identifier here, so matching a field by its name must be
     * case-sensitive.
     */
    public static final int Z_TO_A;
    public static final int a_to_z_order;
    /**
     * The lower-case block starts here because lower-case letters sort after all capitals and '_'.
     * Its first literal, 2131690783, continues directly from the upper-case block, since
     * a_to_z_order above takes the position after Z_TO_A.
     */
    public static final int abc_action_bar_home_description = 2131690783;
    public static final int abc_action_bar_up_description = 2131690784;
    public static final int abc_action_menu_overflow_description = 2131690785;
    public static final int abc_action_mode_done = 2131690786;
    public static final int abc_activity_chooser_view_see_all = 2131690787;
    public static final int abc_activitychooserview_choose_application = 2131690788;
    public static final int abc_capital_off = 2131690789;
    public static final int abc_capital_on = 2131690790;
    public static final int abc_menu_alt_shortcut_label = 2131690791;
    public static final int abc_menu_ctrl_shortcut_label = 2131690792;
    public static final int abc_menu_delete_shortcut_label = 2131690793;
    public static final int abc_menu_enter_shortcut_label = 2131690794;
    public static final int abc_menu_function_shortcut_label = 2131690795;
    public static final int abc_menu_meta_shortcut_label = 2131690796;
    public static final int abc_menu_shift_shortcut_label = 2131690797;
    public static final int abc_menu_space_shortcut_label = 2131690798;
    public static final int abc_menu_sym_shortcut_label = 2131690799;
    public static final int abc_prepend_shortcut_label = 2131690800;
    public static final int abc_search_hint = 2131690801;
    public static final int abc_searchview_description_clear = 2131690802;
    public static final int abc_searchview_description_query = 2131690803;
    public static final int abc_searchview_description_search = 2131690804;
    public static final int abc_searchview_description_submit = 2131690805;
    public static final int abc_searchview_description_voice = 2131690806;
    public static final int abc_shareactionprovider_share_with = 2131690807;
    public static final int abc_shareactionprovider_share_with_application = 2131690808;
    public static final int abc_toolbar_collapse_description = 2131690809;
    public static final int about_page_version_text = 2131690810;
    public static final int action_bar_clear_all_icon;
    public static final int action_bar_home_icon;
    public static final int action_bar_select_all_icon;
    public static final int action_bar_toggle_icon = 2131690814;
    public static final int all_dossiers_icon_text = 2131690815;
    public static final int annotation_icon = 2131690816;
    public static final int app_name;
    public static final int app_tag;
    public static final int appbar_scrolling_view_behavior = 2131690819;
    public static final int ascend_sort_icon;
    public static final int ascending_order;
    public static final int attributes_icon;
    public static final int attributes_icon_fill = 2131690823;
    public static final int back_button;
    public static final int bottom_sheet_behavior = 2131690825;
    public static final int bs_subscription_text;
    public static final int bullet_icon;
    public static final int button_delete = 2131690828;
    public static final int button_done = 2131690829;
    public static final int button_enter = 2131690830;
    public static final int button_enter_manually = 2131690831;
    public static final int certification_icon = 2131690832;
    public static final int chapters_icon_text = 2131690833;
    public static final int character_counter_content_description = 2131690834;
    public static final int character_counter_pattern = 2131690835;
    public static final int check_icon_text;
    public static final int checkbox_checked_icon;
    public static final int checkbox_unchecked_icon;
    public static final int clear = 2131690839;
    public static final int comment_icon = 2131690840;
    public static final int common_google_play_services_enable_button = 2131690841;
    public static final int common_google_play_services_enable_text = 2131690842;
    public static final int common_google_play_services_enable_title = 2131690843;
    public static final int common_google_play_services_install_button = 2131690844;
    public static final int common_google_play_services_install_text = 2131690845;
    public static final int common_google_play_services_install_title = 2131690846;
    public static final int common_google_play_services_notification_channel_name = 2131690847;
    public static final int common_google_play_services_notification_ticker = 2131690848;
    public static final int common_google_play_services_unknown_issue = 2131690849;
    public static final int common_google_play_services_unsupported_text = 2131690850;
    public static final int common_google_play_services_update_button = 2131690851;
    public static final int common_google_play_services_update_text = 2131690852;
    public static final int common_google_play_services_update_title = 2131690853;
    public static final int common_google_play_services_updating_text = 2131690854;
    public static final int common_google_play_services_wear_update_text = 2131690855;
    public static final int common_open_on_phone = 2131690856;
    public static final int common_signin_button_text = 2131690857;
    public static final int common_signin_button_text_long = 2131690858;
    public static final int copy_toast_msg = 2131690859;
    public static final int csr_text_last_refresh;
    public static final int csr_text_state_complete;
    public static final int csr_text_state_normal;
    public static final int csr_text_state_ready;
    public static final int csr_text_state_refresh;
    public static final int day_of_week_label_typeface = 2131690865;
    public static final int debug;
    public static final int defaultNotificationChannelId;
    public static final int default_alert_message = 2131690868;
    public static final int default_chapter_name;
    public static final int default_web_client_id = 2131690870;
    public static final int descend_sort_icon;
    public static final int descending_order;
    public static final int discard = 2131690873;
    public static final int dossier_collapse_all_icon;
    public static final int dossier_collapse_icon;
    public static final int dossier_detail_filter_panel_search_box_icon_back;
    public static final int dossier_detail_filter_panel_search_box_icon_close = 2131690877;
    public static final int dossier_detail_filter_panel_search_box_icon_search;
    public static final int dossier_error_export_pdf_file = 2131690879;
    public static final int dossier_error_share_mstr_file = 2131690880;
    public static final int dossier_expand_all_icon;
    public static final int dossier_expand_icon;
    public static final int dossier_export_pdf_file;
    public static final int dossier_guest_mode_icon = 2131690884;
    /**
     * The type is int, so this field holds an identifier only. The URL text is not in this class
     * and has to be looked up through the number.
     */
    public static final int dossier_help_url;
    public static final int dossier_icon_text = 2131690886;
    public static final int dossier_invite_user = 2131690887;
    public static final int dossier_legal_url;
    public static final int dossier_log_clear = 2131690889;
    public static final int dossier_log_email = 2131690890;
    public static final int dossier_login_needed = 2131690891;
    public static final int dossier_new_icon = 2131690892;
    public static final int dossier_no_image;
    public static final int dossier_none = 2131690894;
    public static final int dossier_recommendations_is_rsd = 2131690895;
    public static final int dossier_recommendations_number_of_views = 2131690896;
    public static final int dossier_saml_login_icon = 2131690897;
    public static final int dossier_saml_mode_icon = 2131690898;
    public static final int dossier_share_mstr_file;
    public static final int dossier_trust_login_icon = 2131690900;
    public static final int dossier_url_link = 2131690901;
    public static final int dossier_usher_mode_icon = 2131690902;
    public static final int dossier_version;
    public static final int dossier_webview_offline_icon = 2131690904;
    public static final int down_arrow;
    public static final int down_icon = 2131690906;
    public static final int download_arrow = 2131690907;
    public static final int download_check = 2131690908;
    public static final int download_indicator_icon = 2131690909;
    public static final int download_percentage;
    public static final int downward_icon = 2131690911;
    public static final int drawer_all_library_icon;
    public static final int drawer_all_library_icon_fill = 2131690913;
    public static final int drawer_downloads_icon;
    public static final int drawer_downloads_icon_fill = 2131690915;
    public static final int drawer_icon = 2131690916;
    public static final int drawer_recents_icon;
    public static final int drawer_recents_icon_fill = 2131690918;
    public static final int drop_down_in_pdf_options_collapsed;
    public static final int drop_down_in_pdf_options_not_collapsed;
    public static final int edit_icon = 2131690921;
    public static final int err_ex_airplane_mode;
    public static final int err_ex_null_host_name;
    public static final int err_ex_out_of_memory;
    public static final int err_ex_socket_exception;
    public static final int err_ex_socket_timeout;
    public static final int error_icon = 2131690927;
    public static final int external_url_scheme;
    public static final int fab_transformation_scrim_behavior = 2131690929;
    public static final int fab_transformation_sheet_behavior = 2131690930;
    public static final int fallback_menu_item_copy_link = 2131690931;
    public static final int fallback_menu_item_open_in_browser = 2131690932;
    public static final int fallback_menu_item_share_link = 2131690933;
    public static final int favorite_fill_icon;
    public static final int favorite_line_icon;
    public static final int fcm_fallback_notification_channel_label = 2131690936;
    public static final int filter_filled_icon_text;
    public static final int filter_icon_text = 2131690938;
    public static final int find_attribute_elements_by_entering_keywords_icon = 2131690939;
    public static final int firebase_database_url = 2131690940;
    public static final int font_family_black = 2131690941;
    public static final int font_family_condensed = 2131690942;
    public static final int font_family_light;
    public static final int font_family_medium;
    public static final int font_family_regular;
    public static final int font_family_thin = 2131690946;
    public static final int ga_trackingId = 2131690947;
    public static final int gcm_defaultSenderId;
    public static final int gcm_fallback_notification_channel_label = 2131690949;
    public static final int geo_icon_default;
    public static final int geo_icon_location_found;
    /**
     * Like every field here, this is an int identifier and not the key text itself. Printing or
     * logging the field shows only the number.
     */
    public static final int google_api_key = 2131690952;
    public static final int google_app_id = 2131690953;
    public static final int google_crash_reporting_api_key = 2131690954;
    public static final int google_storage_bucket = 2131690955;
    public static final int group_add_group_icon = 2131690956;
    public static final int group_add_to_group_icon;
    public static final int group_check_mark;
    public static final int group_delete_icon;
    public static final int group_edit_group_icon = 2131690960;
    public static final int group_favorite_icon;
    public static final int group_multi_select_icon;
    public static final int group_remove_from_group_icon;
    public static final int group_reset_icon;
    public static final int group_share_icon;
    public static final int group_unfavorite_icon;
    public static final int guest_info_icon_text;
    public static final int hide_bottom_view_on_scroll_behavior = 2131690968;
    public static final int hostsOfHTMLFormAuthentication;
    public static final int icon_Information = 2131690970;
    public static final int icon_Information_filled = 2131690971;
    public static final int icon_add = 2131690972;
    public static final int icon_at_icon = 2131690973;
    public static final int icon_attribute = 2131690974;
    public static final int icon_attribute_fill = 2131690975;
    public static final int icon_barcode;
    public static final int icon_calendar = 2131690977;
    public static final int icon_card_view = 2131690978;
    public static final int icon_certified;
    public static final int icon_chapter_text;
    public static final int icon_check_circle_empty;
    public static final int icon_check_mark;
    public static final int icon_collaboration = 2131690983;
    public static final int icon_collaboration_empty = 2131690984;
    public static final int icon_confirm_notification_success = 2131690985;
    public static final int icon_dossier_text = 2131690986;
    public static final int icon_dynamic = 2131690987;
    public static final int icon_edit_btn;
    public static final int icon_edit_mode_switch;
    public static final int icon_error_message = 2131690990;
    public static final int icon_favorite_fill_btn;
    public static final int icon_favorite_line_btn;
    public static final int icon_flashlight_off;
    public static final int icon_flashlight_on;
    public static final int icon_font_file_name;
    public static final int icon_info_btn = 2131690996;
    public static final int icon_list_view = 2131690997;
    public static final int icon_more = 2131690998;
    public static final int icon_no_notification = 2131690999;
    public static final int icon_no_search_results = 2131691000;
    /**
     * The value passes 2131691000 here with no change in the step. icon_no_search_results is
     * 2131691000 and this field is 2131691001.
     */
    public static final int icon_notification = 2131691001;
    public static final int icon_page_text;
    public static final int icon_plus = 2131691003;
    public static final int icon_radio_button;
    public static final int icon_refresh = 2131691005;
    public static final int icon_reset_btn = 2131691006;
    public static final int icon_right = 2131691007;
    public static final int icon_rsd;
    public static final int icon_setting = 2131691009;
    public static final int icon_sound_off;
    public static final int icon_sound_on;
    public static final int icon_subtract = 2131691012;
    public static final int icon_time = 2131691013;
    public static final int icon_trash_btn = 2131691014;
    public static final int icon_user_text = 2131691015;
    public static final int icon_view = 2131691016;
    public static final int icon_warning = 2131691017;
    public static final int importantNotificationChannelId;
    public static final int indeterminate_icon;
    public static final int info_window_close;
    public static final int invitation_sent_icon = 2131691021;
    public static final int landscape_icon = 2131691022;
    public static final int left_arrow_icon = 2131691023;
    public static final int less_than_or_equal_max;
    public static final int library_privilege_lock = 2131691025;
    public static final int location_icon = 2131691026;
    public static final int logReportUrl;
    public static final int main_library_page_sort_filter_icon = 2131691028;
    public static final int manage_space_no_data_toast = 2131691029;
    public static final int manage_space_not_supported_toast = 2131691030;
    public static final int mentions_icon = 2131691031;
    public static final int metrics_icon;
    public static final int metrics_icon_fill = 2131691033;
    public static final int min_to_max;
    public static final int mobile_learn_more_url;
    public static final int more_info_icon = 2131691036;
    public static final int more_than_or_equal_min;
    public static final int mtrl_chip_close_icon_content_description = 2131691038;
    public static final int no_app_icon = 2131691039;
    public static final int no_provider_toast = 2131691040;
    public static final int num_up_icon;
    public static final int num_user_icon;
    public static final int offline_icon = 2131691043;
    public static final int offline_trans_icon = 2131691044;
    public static final int oidcCallBackURLScheme;
    public static final int owner_icon;
    public static final int pageby_icon = 2131691047;
    public static final int password_toggle_content_description = 2131691048;
    public static final int path_password_eye = 2131691049;
    public static final int path_password_eye_mask_strike_through = 2131691050;
    public static final int path_password_eye_mask_visible = 2131691051;
    public static final int path_password_strike_through = 2131691052;
    public static final int phone_library_action_bar_more_btn_icon = 2131691053;
    public static final int platform_external_url_schema;
    public static final int portrait_icon = 2131691055;
    public static final int private_channel_user_info_icon_text;
    public static final int project_id = 2131691057;
    public static final int prompt_threshold_to_display_max_length_;
    public static final int reprompt_icon = 2131691059;
    public static final int right_arrow_icon = 2131691060;
    public static final int right_icon = 2131691061;
    public static final int rsd_close_button;
    public static final int rsd_default_cover_image = 2131691063;
    public static final int sans_serif = 2131691064;
    public static final int sans_serif_light = 2131691065;
    public static final int saving_signature = 2131691066;
    public static final int search_icon_text = 2131691067;
    public static final int search_menu_title = 2131691068;
    public static final int search_user_icon = 2131691069;
    public static final int selector_selected_icon;
    public static final int server_connected = 2131691071;
    public static final int share_dot = 2131691072;
    public static final int share_icon;
    public static final int share_icon_text = 2131691074;
    public static final int some_out_of_max;
    public static final int sort_and_filter_close = 2131691076;
    public static final int sort_icon_text = 2131691077;
    public static final int source_format_locale;
    public static final int splashAppVersion = 2131691079;
    public static final int status_bar_notification_info_overflow = 2131691080;
    public static final int success_icon = 2131691081;
    public static final int systemBrowserCallBackURLScheme;
    public static final int target_format_locale;
    public static final int time_stamp_icon = 2131691084;
    public static final int trans_half_icon = 2131691085;
    public static final int trans_icon = 2131691086;
    public static final int up_arrow;
    public static final int up_icon;
    public static final int update_chrome_toast = 2131691089;
    public static final int upload = 2131691090;
    public static final int userDefinedMaxPinchZoomFactor;
    public static final int user_default_icon;
    public static final int user_icon;
    public static final int user_info_icon_text = 2131691094;
    public static final int usher_app_scheme;
    public static final int usher_google_play_url;
    public static final int usher_market_url;
    public static final int usher_scheme;
    public static final int usher_scheme_dossierspec;
    public static final int viz_headers_icon;
    /**
     * 2131691101 is the largest value shown and is still positive. It leaves 2147483647 -
     * 2131691101 = 15792546 below Integer.MAX_VALUE, so comparing or sorting these values as
     * signed ints keeps the declaration order.
     */
    public static final int walk_through_icon = 2131691101;
    public static final int z_to_a_order;
}
