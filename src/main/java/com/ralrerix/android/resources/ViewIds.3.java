package com.ralrerix.android.resources;

/**
 * Holds one int per name, used through static references; the class is final, so no subclass can
 * add or shadow entries. Assigned values rise in declaration order, usually by one per field but
 * with gaps. For example, fill is 2131297274 and the next field, filled, is 2131297277.
 */
public final class ViewIds
{
    public static final int dpc_fragment_container;
    public static final int dpc_reqs_capital;
    public static final int dpc_reqs_min_length;
    public static final int dpc_reqs_numeric;
    public static final int dpc_reqs_special;
    public static final int dragInfoWndViewPager;
    public static final int draggable_info_window;
    public static final int drawer_view;
    public static final int drill_anywhere_dummy_group;
    public static final int drill_anywhere_expandable_list_view;
    /**
     * A field with a constant initializer, like this one, is a compile-time constant. The compiler
     * copies 2131297154 into every class that reads drill_anywhere_header_container, so a changed
     * value reaches only callers that are recompiled against this file.
     */
    public static final int drill_anywhere_header_container = 2131297154;
    public static final int drill_anywhere_header_info_image;
    public static final int drill_anywhere_header_info_text;
    public static final int drill_anywhere_path_item;
    public static final int drill_anywhere_path_item_text;
    public static final int drill_anywhere_separator_child = 2131297159;
    public static final int drill_anywhere_separator_group = 2131297160;
    public static final int drill_anywhere_set_group;
    public static final int drill_group_indicator;
    public static final int drill_group_template;
    public static final int drill_group_up;
    public static final int drill_path_in_set = 2131297165;
    public static final int drill_path_in_set_text_view;
    public static final int drill_path_not_in_set;
    public static final int drill_path_not_in_set_text_view;
    public static final int drill_path_template;
    public static final int drill_path_up;
    public static final int drill_set_text_view;
    public static final int dropdown_arrow;
    public static final int dropdown_layout_done_button;
    public static final int dropdown_layout_recycler_view;
    public static final int dropdown_layout_title;
    /**
     * Every assigned value in this class is distinct and strictly increasing, and it should stay
     * that way. Two constants with the same value cannot both be case labels in one switch, and a
     * lookup by value could not tell them apart.
     */
    public static final int dynamic_element_check_mark = 2131297176;
    public static final int dynamic_element_item_container = 2131297177;
    public static final int dynamic_element_list_divider = 2131297178;
    public static final int dynamic_element_name;
    public static final int dynamic_element_search_box = 2131297180;
    public static final int dynamic_element_search_view_container = 2131297181;
    public static final int dynamic_from_date_label;
    public static final int dynamic_icon_font;
    public static final int dynamic_list_divider = 2131297184;
    public static final int dynamic_list_geo_container_view = 2131297185;
    public static final int dynamic_list_geo_error_icon;
    public static final int dynamic_list_geo_locating;
    public static final int dynamic_list_geo_no_internet_connection_view = 2131297188;
    public static final int dynamic_list_geo_shadow;
    public static final int dynamic_list_item_container;
    public static final int dynamic_list_item_error_message;
    public static final int dynamic_list_item_header;
    public static final int dynamic_list_item_name;
    public static final int dynamic_list_item_range = 2131297194;
    public static final int dynamic_list_item_range_max;
    public static final int dynamic_list_item_range_min;
    public static final int dynamic_list_item_slider_container;
    public static final int dynamic_list_item_summary;
    public static final int dynamic_list_single_seek_bar;
    public static final int dynamic_list_summary_container;
    public static final int dynamic_list_text;
    public static final int dynamic_range_text;
    public static final int dynamic_selection_icon;
    public static final int dynamic_to_date_label;
    public static final int edit_btn = 2131297205;
    public static final int edit_comment;
    public static final int edit_divider;
    public static final int edit_dossier_in_recommendations;
    public static final int edit_group_button;
    public static final int edit_group_name = 2131297210;
    public static final int edit_msg;
    public static final int edit_query = 2131297212;
    public static final int edt_content = 2131297213;
    public static final int edt_log_size;
    public static final int edt_max_grid = 2131297215;
    public static final int edt_message;
    public static final int edt_network_timeout;
    public static final int element_list = 2131297218;
    public static final int element_list_loader_view = 2131297219;
    public static final int element_uniform_tabs = 2131297220;
    public static final int element_view_pager = 2131297221;
    public static final int email;
    public static final int email_log;
    /**
     * emptySpinner and empty_spinner are two separate constants. Java names are case- and
     * underscore-sensitive, so renaming one to the other's spelling would be a duplicate-field
     * compile error.
     */
    public static final int emptySpinner;
    public static final int empty_spinner;
    public static final int empty_text;
    public static final int empty_view;
    public static final int encode_failed = 2131297228;
    public static final int encode_succeeded = 2131297229;
    public static final int end = 2131297230;
    public static final int end_padder = 2131297231;
    public static final int error;
    public static final int errorDetail;
    public static final int error_icon;
    public static final int error_message;
    public static final int error_message_container;
    public static final int error_message_hint;
    public static final int error_text = 2131297240;
    public static final int every_chapter_layout = 2131297241;
    public static final int every_page_layout = 2131297242;
    public static final int exclude;
    public static final int exclude_text;
    public static final int expand_activities_button = 2131297246;
    public static final int expand_close_icon;
    public static final int expand_user_name;
    public static final int expand_user_name_container = 2131297249;
    public static final int expand_view;
    public static final int expandable_list_for_content = 2131297251;
    public static final int expandable_list_for_filter_summary = 2131297252;
    public static final int expandable_list_for_pages = 2131297253;
    public static final int expandable_list_for_paper_size = 2131297254;
    /**
     * expandable_user_name_container (2131297255) is a separate field from
     * expand_user_name_container (2131297249), six values earlier.
     */
    public static final int expandable_user_name_container = 2131297255;
    public static final int expanded_menu = 2131297256;
    public static final int export_individual_viz_layout = 2131297257;
    public static final int export_pdf;
    public static final int export_pdf_file = 2131297259;
    public static final int export_pdf_main_container;
    public static final int fail_message;
    public static final int fail_message_layout;
    public static final int fakeView = 2131297263;
    /**
     * fakeViewDateAdded, fakeViewDateUpdated and fakeViewDateViewed follow fakeView (2131297263)
     * at the consecutive values 2131297264 to 2131297266.
     */
    public static final int fakeViewDateAdded = 2131297264;
    public static final int fakeViewDateUpdated = 2131297265;
    public static final int fakeViewDateViewed = 2131297266;
    public static final int fake_group_header;
    public static final int favorite;
    public static final int favorite_button;
    public static final int favorites_row;
    public static final int file_create_time;
    public static final int file_info = 2131297272;
    public static final int file_name;
    public static final int fill = 2131297274;
    public static final int filled = 2131297277;
    public static final int filter;
    public static final int filterByCertified = 2131297279;
    public static final int filterByCertifiedButton;
    public static final int filterByCertifiedText = 2131297281;
    public static final int filterConditionLabel = 2131297282;
    public static final int filterTypeLabel = 2131297283;
    public static final int filter_by_update_time_tab_layout;
    public static final int filter_by_update_time_tab_pager;
    public static final int filter_num_indicator_tv;
    public static final int filter_panel_detail_bottom_divider;
    public static final int filter_panel_detail_check;
    public static final int filter_panel_detail_item_text;
    public static final int filter_panel_detail_list;
    public static final int filter_panel_detail_panel_clearall;
    public static final int filter_panel_detail_panel_selectorall;
    public static final int filter_panel_detail_panel_togglebutton;
    /**
     * The double underscore is part of the name and must match at every use.
     */
    public static final int filter_panel_detail_switch__text;
    public static final int filter_panel_main_item_padding_above;
    public static final int filter_panel_main_item_padding_below;
    public static final int filter_panel_main_item_padding_between;
    public static final int filter_panel_main_selector_list;
    public static final int filter_panel_selector_item_title;
    public static final int filter_panel_selector_selected_recyclerview;
    public static final int filter_panel_view = 2131297301;
    public static final int filter_summary_icon_collapsed = 2131297302;
    public static final int filter_summary_icon_not_collapsed = 2131297303;
    public static final int filter_summary_options = 2131297304;
    public static final int filter_summary_section_layout = 2131297305;
    public static final int fitCenter = 2131297306;
    public static final int fitEnd = 2131297307;
    public static final int fix = 2131297308;
    public static final int fixStart = 2131297309;
    public static final int fixToCorner = 2131297310;
    public static final int fixXY = 2131297311;
    public static final int fixed = 2131297312;
    public static final int fl_collaboration = 2131297313;
    public static final int fl_container;
    public static final int fl_export;
    public static final int flash_and_sound_container;
    public static final int flash_button;
    public static final int flash_light_view;
    public static final int flex_end = 2131297319;
    public static final int flex_start = 2131297320;
    public static final int folder_caching;
    public static final int footer_text;
    public static final int for_symmetry1 = 2131297323;
    public static final int for_symmetry2 = 2131297324;
    public static final int forever = 2131297325;
    public static final int forget_password;
    /**
     * frame_btn0 through frame_btn9 form an unbroken run from 2131297327 to 2131297336, so
     * frame_btn0 + 7 equals frame_btn7 (2131297334). If these values are reassigned, keep the run
     * contiguous and in digit order, or arithmetic from a digit to a button would land on the
     * wrong field. frame_btnClear and frame_btnEnter follow at 2131297337 and 2131297338.
     */
    public static final int frame_btn0 = 2131297327;
    public static final int frame_btn1 = 2131297328;
    public static final int frame_btn2 = 2131297329;
    public static final int frame_btn3 = 2131297330;
    public static final int frame_btn4 = 2131297331;
    public static final int frame_btn5 = 2131297332;
    public static final int frame_btn6 = 2131297333;
    public static final int frame_btn7 = 2131297334;
    public static final int frame_btn8 = 2131297335;
    public static final int frame_btn9 = 2131297336;
    public static final int frame_btnClear = 2131297337;
    public static final int frame_btnEnter = 2131297338;
    public static final int frame_progress_bar_and_edit_button = 2131297339;
    public static final int from_date_desc_label;
    public static final int from_fixed_date_label;
    public static final int from_fixed_date_switch;
    public static final int from_label_for_phone;
    public static final int from_label_for_tablet;
    public static final int from_minus_plus_menu_button;
    public static final int from_stepper;
    public static final int from_stepper_layout;
    public static final int from_time_label;
    public static final int from_unit_menu_button;
    public static final int functionSelection;
    public static final int gender_percent = 2131297351;
    public static final int gender_type = 2131297352;
    public static final int geo_icon = 2131297353;
    public static final int geo_icon_view;
    public static final int getting_started;
    public static final int getting_started_description;
    public static final int getting_started_page_one = 2131297357;
    public static final int getting_started_title;
    public static final int ghost_view = 2131297359;
    public static final int global_search_page_tab_layout;
    public static final int global_search_results_item;
    public static final int global_search_view_pager;
    public static final int global_tab_error_ui;
    public static final int gmap_toolbar;
    public static final int goldenrod_group;
    public static final int gone = 2131297366;
    public static final int grid_action_magnifier_sort_container;
    public static final int grid_action_navigation_view = 2131297368;
    public static final int grid_action_tabs_view;
    public static final int grid_magnifier_container;
    public static final int grid_magnifier_image_view;
    public static final int grid_magnifier_text_view;
    public static final int grid_outline_indicator_icon = 2131297373;
    public static final int grid_sort_arrow_up;
    public static final int groupInfo = 2131297375;
    public static final int group_color;
    public static final int group_content_toggle;
    public static final int group_divider = 2131297378;
    public static final int group_list;
    public static final int group_list_recycler;
    public static final int group_name;
    public static final int group_profile_image;
    public static final int groupby_button_phone;
    public static final int groupby_button_tablet;
    public static final int groupby_child_checkedtext;
    public static final int groupby_column_divider;
    /**
     * The groupby phone and tablet variants come in adjacent pairs: groupby_dialog_phone is
     * 2131297387 and groupby_dialog_tablet 2131297388, then the divider pair takes 2131297389 and
     * 2131297390.
     */
    public static final int groupby_dialog_phone = 2131297387;
    public static final int groupby_dialog_tablet = 2131297388;
    public static final int groupby_divider_phone = 2131297389;
    public static final int groupby_divider_tablet = 2131297390;
    public static final int groupby_group_indicator_phone;
    public static final int groupby_group_item_phone = 2131297392;
    public static final int groupby_group_name_phone;
    public static final int groupby_group_name_tablet;
    public static final int groupby_group_top_divider;
    public static final int groupby_list_phone;
    public static final int groupby_list_tablet;
    public static final int groupby_loading;
    public static final int groupby_selected_child_phone;
    public static final int groupby_selected_child_tablet;
    public static final int groupby_table = 2131297401;
    public static final int groupby_table_column = 2131297402;
    public static final int groupby_table_row;
    public static final int has_comments_result_layout;
    public static final int header_layout = 2131297406;
    public static final int header_text;
    public static final int history_recycle_content = 2131297408;
    public static final int home = 2131297409;
    public static final int home_screen_item_not_found;
    public static final int homescreen_grid;
    public static final int horizonal_scroll_view;
    public static final int horizontal = 2131297414;
    public static final int https = 2131297415;
    public static final int hybrid = 2131297416;
    public static final int i_server;
    public static final int icon;
    public static final int icon_group = 2131297419;
    public static final int icon_layout;
    public static final int icon_only = 2131297421;
    public static final int icons = 2131297422;
    public static final int image;
    public static final int image_average_age = 2131297425;
    public static final int image_dossier_info;
    /**
     * This name differs from image_dossier_info only by the trailing underscore. Both are distinct
     * fields, and each use must spell its own name exactly.
     */
    public static final int image_dossier_info_;
    public static final int image_gender = 2131297428;
    public static final int image_relationship = 2131297429;
    public static final int image_yelp_logo = 2131297430;
    public static final int img_item_tile;
    public static final int include;
    /**
     * The digit in include1, include2 and include9 is not an offset. include9 is 2131297435, only
     * one past include2 (2131297434).
     */
    public static final int include1 = 2131297433;
    public static final int include2 = 2131297434;
    public static final int include9 = 2131297435;
    public static final int includeOrExcludeLayoutCopy;
    public static final int include_bookmark;
    public static final int index_of_place = 2131297438;
    public static final int indicating_banner_container;
    public static final int indicator;
    public static final int info = 2131297441;
    public static final int infoDragView;
    public static final int infoWindowTitle;
    public static final int infoWraplayout = 2131297444;
    /**
     * info_btn (2131297445) and info_button are distinct fields, and neither stands in for the
     * other.
     */
    public static final int info_btn = 2131297445;
    public static final int info_button;
    public static final int info_content_body;
    public static final int info_content_divider = 2131297448;
    public static final int info_content_head;
    public static final int info_content_wrap = 2131297450;
    public static final int info_image;
    public static final int info_progress;
    public static final int info_window_screen = 2131297453;
    public static final int info_window_scrollview;
    public static final int info_window_titlebar_view;
    public static final int inline_browser_action_annotation;
    public static final int inline_browser_action_share;
    public static final int inline_browser_fragment_container;
    public static final int inline_browser_progress_bar;
    public static final int inline_browser_web_view;
    public static final int inner_layout;
    public static final int input_bar = 2131297462;
    public static final int invalid_cookie;
    public static final int invalid_session;
    public static final int invisible = 2131297465;
    public static final int invite_user_button;
    public static final int invite_user_divider;
    public static final int invite_user_exception_layout;
    public static final int invite_user_layout;
    public static final int invite_user_loading;
    public static final int invite_user_panel;
    public static final int invite_user_progress_wheel;
    public static final int invite_user_search_area;
    public static final int invite_user_text;
    public static final int invite_user_title;
    public static final int invited_users;
    public static final int is_rsd;
    public static final int is_rsd_layout;
    public static final int iserver_name;
    public static final int italic = 2131297480;
    public static final int item_content;
    public static final int item_delete_button;
    public static final int item_detail;
    public static final int item_expand_all;
    public static final int item_icon;
    public static final int item_left_space;
    public static final int item_name;
    public static final int item_scale_to_page_width;
    public static final int item_touch_helper_previous_elevation = 2131297489;
    public static final int itv_cover_favorite_btn;
    public static final int itv_log_clear;
    public static final int itv_log_email;
    public static final int itv_privilege_lock;
    public static final int iv_card_view = 2131297494;
    public static final int iv_notification = 2131297495;
    public static final int iv_options_profile_image;
    public static final int iv_options_profile_text;
    public static final int keep_only_mstr_button;
    public static final int keyboard_btn;
    public static final int keypadCurtainLeft = 2131297500;
    public static final int keypadCurtainRight = 2131297501;
    public static final int keypadTable;
    public static final int keypad_btn;
    public static final int keypad_frame;
    public static final int keypad_view;
    public static final int labeled = 2131297506;
    public static final int largeLabel = 2131297507;
    public static final int last_or_next_picker;
    public static final int launch_product_query;
    public static final int lay_down = 2131297510;
    public static final int layout_advanced_scroll;
    public static final int layout_basic_scroll;
    public static final int layout_bottom_sheet = 2131297513;
    public static final int layout_dossier_settings_advanced;
    public static final int layout_dossier_settings_debug;
    public static final int layout_export_contents = 2131297516;
    public static final int layout_export_grids;
    public static final int layout_export_pdf = 2131297518;
    public static final int layout_export_pdf_contents;
    public static final int layout_export_pdf_contents_rsd;
    public static final int layout_general_seperator = 2131297521;
    public static final int layout_include_summary = 2131297522;
    public static final int layout_log_email_clear;
    public static final int layout_log_level;
    public static final int layout_options = 2131297525;
    public static final int layout_options_child = 2131297526;
    public static final int layout_pdf_more_settings;
    public static final int layout_profile = 2131297528;
    public static final int layout_setting_child_view = 2131297529;
    public static final int layout_settings = 2131297530;
    public static final int layout_side_panel_title_view;
    public static final int layout_top = 2131297532;
    public static final int left = 2131297533;
    public static final int left_icon_layouts = 2131297534;
    public static final int left_icons = 2131297535;
    public static final int left_icons_for_tablets;
    public static final int left_image;
    public static final int left_picker;
    public static final int left_point_arrow = 2131297539;
    public static final int lefttest_space;
    public static final int legal;
    public static final int lib_act_bar_notification_icon_click_container;
    public static final int lib_act_bar_search_icon_click_container;
    public static final int lib_act_bar_sort_icon_click_container;
    public static final int lib_act_bar_user_icon_click_container;
    public static final int libraries;
    public static final int library_action_more_buttons_icon;
    public static final int library_action_more_buttons_icon_click_container;
    public static final int library_cardview;
    public static final int library_cardview_editor = 2131297550;
    public static final int library_drawer_cur_server_arrow_icon;
    public static final int library_drawer_cur_server_tv;
    public static final int library_drawer_group_list_bottom_view = 2131297553;
    public static final int library_drawer_group_list_surface_view = 2131297554;
    public static final int library_drawer_group_list_swipe_item;
    public static final int library_drawer_layout;
    public static final int library_grid_item;
    public static final int library_img;
    public static final int library_info = 2131297559;
    public static final int library_list_item = 2131297560;
    public static final int library_new;
    public static final int library_quick_search_dossier_info = 2131297562;
    public static final int library_search_area;
    public static final int library_search_clear_recent_keywords_view;
    public static final int library_search_empty_query_text_layout;
    public static final int library_search_empty_search_result_layout;
    public static final int library_search_empty_since_filters_layout;
    public static final int library_search_filter_apply;
    public static final int library_search_filter_capsule_layout;
    public static final int library_search_filter_certified_only_layout = 2131297570;
    public static final int library_search_filter_certified_only_switch;
    public static final int library_search_filter_certified_only_text = 2131297572;
    public static final int library_search_filter_clear;
    public static final int library_search_filter_clear_text_icon;
    public static final int library_search_filter_in_my_library_only_layout;
    public static final int library_search_filter_in_my_library_only_switch;
    public static final int library_search_filter_in_my_library_only_text = 2131297577;
    public static final int library_search_filter_last_update_time_layout;
    public static final int library_search_filter_list_item_checkbox;
    public static final int library_search_filter_list_item_text;
    public static final int library_search_filter_owner_layout;
    public static final int library_search_filter_search_edit_text;
    public static final int library_search_filter_search_icon;
    public static final int library_search_filter_search_input_and_view_selected_layout;
    public static final int library_search_filter_search_input_layout;
    public static final int library_search_filter_search_list;
    public static final int library_search_filter_search_view_selected_layout;
    public static final int library_search_filter_search_view_selected_switch;
    public static final int library_search_filter_sub_panel;
    public static final int library_search_filter_text;
    public static final int library_search_filter_text_2;
    public static final int library_search_filter_type_layout;
    public static final int library_search_full_screen_history = 2131297593;
    public static final int library_search_full_screen_history_clear_text = 2131297594;
    public static final int library_search_full_screen_history_content = 2131297595;
    public static final int library_search_full_screen_history_title = 2131297596;
    public static final int library_search_full_screen_recent_keywords_title = 2131297597;
    public static final int library_search_full_screen_result_content = 2131297598;
    public static final int library_search_local_results_layout = 2131297599;
    public static final int library_search_offline_layout;
    public static final int library_search_panel_history_title_view = 2131297601;
    public static final int library_search_panel_search_title_view = 2131297602;
    public static final int library_search_progressbar;
    public static final int library_search_recent_keywords_layout;
    public static final int library_search_recent_keywords_view;
    public static final int library_search_recently_viewed_layout;
    public static final int library_search_server_error_layout;
    public static final int library_search_sort_by_added_time_layout;
    public static final int library_search_sort_by_name_layout;
    public static final int library_search_sort_by_popularity_layout;
    public static final int library_search_sort_by_relevance_layout;
    public static final int library_search_sort_by_updated_time_layout;
    public static final int library_search_sort_by_viewed_time_layout;
    public static final int library_search_sort_item_radio;
    public static final int library_search_sort_item_text;
    public static final int library_search_sort_item_toggle;
    public static final int library_search_sort_popup_close;
    public static final int library_search_suggestion_view;
    public static final int library_search_tab_title;
    public static final int library_search_timeout_layout;
    public static final int library_search_view;
    public static final int library_suggestion_item_text;
    public static final int library_time;
    public static final int library_title_edit;
    public static final int library_tutorial_description;
    public static final int library_tutorial_image;
    public static final int library_tutorial_title;
    public static final int library_updated;
    public static final int light = 2131297629;
    public static final int lightBtn;
    public static final int line1 = 2131297631;
    public static final int line3 = 2131297632;
    public static final int line_separator = 2131297633;
    public static final int linearLayout = 2131297634;
    public static final int linearLayout2 = 2131297635;
    public static final int linear_layout;
    public static final int linear_progressbar;
    public static final int listMode = 2131297638;
    /**
     * Every assigned value is positive and below Integer.MAX_VALUE (2147483647). The largest here,
     * list_item at 2131297639, leaves 16186008 of headroom, and an int literal beyond that limit
     * would not compile.
     */
    public static final int list_item = 2131297639;
}
