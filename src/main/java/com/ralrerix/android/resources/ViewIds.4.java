package com.ralrerix.android.resources;

// Integer view-id constants for UI layout elements.
public final class ViewIds {
    /**
     * Every field is a distinct int id, and code compares ids by value, so no two fields may share
     * one. Among the values given here, each appears only once.
     */
    public static final int list_title;
    public static final int list_view_container;
    public static final int ll_right_icons;
    /**
     * Where a value is given, it rises in declaration order. loader_rating_page is 2131297643 and
     * local_results_title_view, two fields later, is 2131297645, so new entries kept in place stay
     * in ascending order.
     */
    public static final int loader_rating_page = 2131297643;
    /**
     * A field with no initializer is not a constant expression, so its value is read at run time
     * instead of being copied into the code that uses it.
     */
    public static final int local_results_recycler_view;
    /**
     * Because this initializer is a compile-time constant, Java copies 2131297645 into every class
     * that reads it. Changing it means recompiling every class that uses it, or they keep the old
     * number.
     */
    public static final int local_results_title_view = 2131297645;
    public static final int local_results_view;
    public static final int local_tab_error_ui;
    public static final int log_level;
    public static final int log_overview;
    public static final int log_size;
    public static final int log_text;
    public static final int login;
    public static final int login_auth_modes_loader;
    public static final int login_button;
    public static final int login_button_container;
    public static final int login_certificate_error_report_error;
    public static final int login_fragment;
    public static final int login_go;
    public static final int login_progress;
    public static final int login_progress_bar;
    public static final int login_server_error_send_email;
    public static final int login_server_error_try_again;
    public static final int login_switch;
    public static final int login_time_out_try_again;
    public static final int login_with_credential;
    /**
     * From loader_rating_page (2131297643) to logo_container (2131297666) the value grows by 23
     * over 23 fields. The numbering does not always step by one per field, so a missing value
     * cannot be worked out from its neighbours.
     */
    public static final int logo_container = 2131297666;
    public static final int logo_space;
    public static final int logo_view;
    public static final int logout;
    public static final int main_filter_panel;
    public static final int main_filter_panel_apply;
    public static final int main_filter_panel_clear;
    public static final int main_filter_panel_clear_or_apply = 2131297673;
    /**
     * The name mixes camelCase with the surrounding snake_case. References must match the spelling
     * exactly, because a field is found by its exact name.
     */
    public static final int mapWidgetView = 2131297674;
    public static final int map_root_layout;
    public static final int mask_for_privilege;
    public static final int masked = 2131297677;
    public static final int matrix = 2131297678;
    public static final int maxValue;
    public static final int max_char_length_msg;
    public static final int maximum_columns;
    public static final int maybe_later;
    public static final int media_actions = 2131297683;
    public static final int mentions_icon = 2131297684;
    public static final int mentions_text;
    public static final int menu_item_dummy;
    public static final int menu_item_share;
    public static final int message;
    public static final int message_checkbox_container;
    public static final int message_text;
    public static final int metric_slider;
    public static final int middle = 2131297692;
    public static final int minValue;
    public static final int min_and_max_value = 2131297694;
    public static final int mini = 2131297695;
    public static final int minus_icon;
    public static final int mobile_server = 2131297697;
    public static final int mobile_server_label = 2131297698;
    public static final int mobile_server_name;
    public static final int mobile_server_path;
    public static final int mobile_server_port;
    public static final int mode_tab_layout;
    public static final int mode_tab_pager;
    public static final int moreLess;
    public static final int more_dossiers = 2131297705;
    public static final int more_icon;
    public static final int more_info;
    public static final int more_settings_arrow;
    public static final int more_settings_button;
    public static final int more_settings_text;
    public static final int more_text = 2131297711;
    public static final int mstrInfoLayout;
    public static final int mstr_download_file_info;
    public static final int mstr_download_icon;
    public static final int mstr_download_progress = 2131297715;
    public static final int mstr_download_progress_arrow;
    public static final int mstr_download_progress_circle;
    public static final int mstr_download_time_info;
    public static final int mstr_downloaded;
    public static final int mstr_downloading_circle;
    public static final int mstr_downloading_square;
    public static final int mstr_html_auth = 2131297722;
    public static final int mstr_icon;
    public static final int mstr_normal_icon;
    public static final int mstr_share;
    public static final int mstr_snackbar_button_view;
    public static final int mstr_snackbar_message_view;
    public static final int mstr_splashscreen = 2131297728;
    public static final int mstr_text_passcode_tries_remaining;
    public static final int mstr_toolbar;
    public static final int mstr_versionContainer = 2131297731;
    public static final int mtrl_child_content_container = 2131297732;
    public static final int mtrl_internal_children_alpha_tag = 2131297733;
    public static final int multiSelectDoneBtn;
    public static final int multi_select;
    public static final int multiply = 2131297736;
    public static final int myLocationBtn;
    public static final int my_groups_row;
    public static final int name_layout = 2131297739;
    public static final int nav_rowImg = 2131297740;
    public static final int nav_rowImg2 = 2131297741;
    public static final int nav_rowText = 2131297742;
    public static final int navigation_header_container = 2131297743;
    /**
     * negative_button and negativebutton are two separate fields. Using one where the other is
     * expected targets a different view id.
     */
    public static final int negative_button;
    public static final int negativebutton = 2131297745;
    public static final int nested_scroll_view;
    public static final int network_monitor;
    public static final int network_timeout;
    public static final int new_password;
    public static final int new_password_divider;
    public static final int newpassword_edit = 2131297752;
    public static final int newpassword_text = 2131297753;
    public static final int nextItem = 2131297754;
    public static final int no_group_error;
    public static final int no_open_app_indicator;
    public static final int no_results_tv;
    public static final int no_transaction_privilege_dialog_close_button = 2131297758;
    public static final int no_transaction_privilege_dialog_send_email_button = 2131297759;
    public static final int no_transaction_privilege_dialog_title = 2131297760;
    public static final int no_user_in_group = 2131297761;
    public static final int none = 2131297762;
    public static final int normal = 2131297763;
    public static final int not_now;
    public static final int notification_background = 2131297765;
    public static final int notification_exception_layout;
    public static final int notification_main_column = 2131297767;
    public static final int notification_main_column_container = 2131297768;
    public static final int notification_progress;
    public static final int nowrap = 2131297770;
    public static final int number_of_views_icon;
    public static final int number_of_views_text;
    public static final int number_picker;
    public static final int number_view;
    /**
     * The name is used exactly as spelled. Renaming this field breaks every reference that uses
     * the current name.
     */
    public static final int o_transaction_privilege_dialog_description = 2131297775;
    public static final int object_description = 2131297776;
    public static final int object_list;
    public static final int object_name = 2131297778;
    public static final int ocean_group;
    public static final int off = 2131297780;
    public static final int offline_grey_mask;
    public static final int offline_indicator;
    public static final int offline_mask_in_full_screen_search = 2131297783;
    public static final int offline_mask_in_grid_view;
    public static final int offline_mask_in_list_view;
    public static final int offline_mask_recommendations_grid;
    public static final int offline_mask_view;
    public static final int offline_mode_switch;
    public static final int offline_transaction_icon = 2131297789;
    public static final int offline_try_again_button = 2131297790;
    public static final int oidc_button;
    public static final int oidc_button_container;
    public static final int oidc_button_icon;
    public static final int oidc_button_text;
    /**
     * okButton and ok_button are separate ids, and so are positive_button and positivebutton, so
     * each caller must name the one it means.
     */
    public static final int okButton;
    public static final int ok_button;
    public static final int oldpassword_edit = 2131297797;
    public static final int oldpassword_text = 2131297798;
    public static final int on = 2131297799;
    public static final int on_board_view_pager;
    public static final int onboarding_image;
    public static final int once_login_button;
    public static final int once_login_loader;
    public static final int once_login_password_background;
    public static final int open_app_label;
    public static final int open_app_list;
    public static final int open_app_logo;
    public static final int open_with;
    public static final int open_with_app_title = 2131297809;
    public static final int open_with_share_separator;
    public static final int option_name;
    public static final int or_line_padding_container;
    public static final int or_text;
    public static final int orchid_group;
    public static final int orientation_title = 2131297815;
    public static final int original_request;
    public static final int other_login_mode_button_container;
    public static final int other_modes_container;
    public static final int outer_layout_recommendation;
    public static final int outline = 2131297820;
    public static final int over_wifi;
    public static final int overlay_circular_progressbar;
    public static final int owner;
    public static final int owner_icon = 2131297824;
    public static final int owner_info;
    public static final int owner_info_layout;
    public static final int owner_name;
    public static final int packed = 2131297828;
    public static final int padding_for_status_bar;
    public static final int page_indicator;
    public static final int page_number_layout = 2131297831;
    public static final int pager;
    public static final int pages_icon_collapsed = 2131297833;
    public static final int pages_icon_not_collapsed = 2131297834;
    public static final int pages_section_layout = 2131297835;
    public static final int paper_icon_collapsed = 2131297836;
    public static final int paper_icon_not_collapsed = 2131297837;
    public static final int paper_section_layout = 2131297838;
    public static final int paper_size = 2131297839;
    public static final int paper_size_recycler_view = 2131297840;
    public static final int paper_size_title;
    public static final int parallax = 2131297842;
    public static final int parent = 2131297843;
    public static final int parentPanel = 2131297844;
    public static final int parent_for_include_or_exclude = 2131297845;
    public static final int parent_matrix = 2131297846;
    /**
     * Ids with general names such as password, path, port and owner live in the same flat
     * namespace as the longer, more specific ones. Only the exact field name tells them apart.
     */
    public static final int password;
    public static final int password_changed;
    public static final int password_container;
    public static final int password_divider;
    public static final int password_edit;
    public static final int password_error;
    public static final int password_text = 2131297853;
    public static final int pastelred_group;
    public static final int path;
    public static final int path_label = 2131297856;
    public static final int pb_loading;
    public static final int pb_loading_edit;
    public static final int pb_loading_export;
    public static final int pb_loading_list;
    public static final int pdf_contents_selection;
    public static final int pdf_download_progress = 2131297862;
    public static final int pdf_download_view;
    public static final int pdf_downloaded;
    public static final int pdf_downloading_circle;
    public static final int pdf_downloading_square;
    public static final int pdf_export_button = 2131297867;
    public static final int pdf_export_downloading_square = 2131297868;
    public static final int pdf_export_main_content;
    public static final int pdf_grids_selection;
    public static final int pdf_icon;
    public static final int pdf_include_column_header;
    public static final int pdf_info_button;
    public static final int pdf_info_image;
    public static final int pdf_info_text;
    public static final int pdf_more_settings_container = 2131297876;
    public static final int pdf_normal_icon;
    /**
     * The spelling of this name is part of its identity and must be repeated exactly wherever it
     * is referenced.
     */
    public static final int pdf_options_dropdown_for_existing_or_latest_sownload = 2131297878;
    public static final int pdf_options_view = 2131297879;
    public static final int pdf_pages_selection;
    public static final int pdf_paper_size;
    public static final int pdf_radio_button;
    public static final int pdf_radio_content;
    public static final int pdf_radio_text;
    public static final int pdf_setting_orientation;
    public static final int pdf_summary_selection;
    public static final int percent = 2131297887;
    public static final int photo_desc_edit;
    public static final int photo_uploader;
    public static final int picker_text_view;
    public static final int pin = 2131297891;
    public static final int pinchzoom_spinner = 2131297892;
    public static final int place_address = 2131297893;
    public static final int place_desc = 2131297894;
    public static final int place_likes = 2131297895;
    public static final int place_picture = 2131297896;
    public static final int place_were_here = 2131297897;
    public static final int plus_icon;
    public static final int port = 2131297899;
    public static final int positive_button;
    public static final int positivebutton = 2131297901;
    public static final int prevItem = 2131297902;
    public static final int preview_container = 2131297903;
    public static final int preview_view;
    /**
     * progressBar, progress_bar and progressbar are three distinct fields with distinct ids, not
     * aliases for one another.
     */
    public static final int progressBar;
    public static final int progress_bar;
    public static final int progress_circular = 2131297907;
    public static final int progress_horizontal = 2131297908;
    public static final int progressbar;
    public static final int progressbar_in_overlay;
    public static final int project_authentication;
    public static final int project_list;
    public static final int project_name;
    public static final int prompt_ae_panel_clearall;
    public static final int prompt_ae_panel_element_list;
    public static final int prompt_ae_panel_element_list_and_buttons;
    public static final int prompt_ae_panel_find_element_text = 2131297917;
    public static final int prompt_ae_panel_gap_below_find_element_icon = 2131297918;
    public static final int prompt_ae_panel_item_check_icon_layout;
    public static final int prompt_ae_panel_item_text;
    public static final int prompt_ae_panel_load_all_element;
    public static final int prompt_ae_panel_multiple_check;
    public static final int prompt_ae_panel_no_result_text = 2131297923;
    public static final int prompt_ae_panel_search_bar_other_area_except_searhview;
    public static final int prompt_ae_panel_search_bar_search_area;
    public static final int prompt_ae_panel_search_bar_search_input;
    public static final int prompt_ae_panel_search_element_hint_layout;
    public static final int prompt_ae_panel_search_element_no_result_layout;
    public static final int prompt_ae_panel_search_to_be_extend;
    public static final int prompt_ae_panel_selectorall;
    public static final int prompt_ae_panel_single_check;
    /**
     * The doubled underscore is part of the name, and references must keep it.
     */
    public static final int prompt_ae_panel_switch__text;
    public static final int prompt_ae_search_bar_other_area_content = 2131297933;
    public static final int prompt_ae_search_only_view_selected_padding_above_element_list;
    public static final int prompt_answer = 2131297935;
    public static final int prompt_apply_setting = 2131297936;
    public static final int prompt_back_button;
    public static final int prompt_background_container = 2131297938;
    public static final int prompt_card;
    public static final int prompt_checkbox_button = 2131297940;
    public static final int prompt_close_button;
    public static final int prompt_container_panel;
    public static final int prompt_container_tablet;
    public static final int prompt_divider;
    public static final int prompt_element_loading;
    public static final int prompt_left_panel = 2131297946;
    public static final int prompt_list;
    public static final int prompt_main_panel;
    public static final int prompt_mode_switch_button;
    public static final int prompt_msg = 2131297950;
    public static final int prompt_name = 2131297951;
    public static final int prompt_panel_search_bar_search_icon;
    public static final int prompt_reset_button;
    public static final int prompt_search_back;
    public static final int prompt_search_cross;
    public static final int prompt_search_only_result_found;
    public static final int prompt_search_only_search_back;
    public static final int prompt_search_only_search_bar;
    public static final int prompt_search_only_search_cross;
    public static final int prompt_search_only_search_search_box;
    public static final int prompt_search_only_search_search_icon;
    public static final int prompt_search_search_box;
    public static final int prompt_setting_text = 2131297963;
    public static final int prompt_sub_panel;
    public static final int prompt_sub_panel_AE_search_bar;
    public static final int prompt_sub_panel_Calendar_togglebutton;
    public static final int prompt_title;
    public static final int prompt_toolbar;
    /**
     * This name starts with promt rather than prompt. It sorts apart from the prompt_ block, and
     * any lookup by name must use it as spelled.
     */
    public static final int promt_ae_panel_find_element_icon_font = 2131297969;
    public static final int promt_ae_panel_togglebutton;
    public static final int pull_mode = 2131297971;
    public static final int pull_out = 2131297972;
    public static final int pumpkin_group;
    public static final int qr_code_refresh;
    public static final int qr_code_refresh_container;
    public static final int qr_image;
    public static final int qr_image_container;
    /**
     * Ids declared in pairs, such as qr_image_container and qr_image_container_once_more, are
     * independent values. Nothing here ties one to the other.
     */
    public static final int qr_image_container_once_more = 2131297978;
    public static final int qr_refresh_loader;
    public static final int quick_connect_spinner = 2131297980;
    public static final int quick_search_default_img_layout;
    public static final int quit;
    public static final int radio = 2131297983;
    public static final int radioImage;
    public static final int radio_button;
    public static final int rangeInfo = 2131297986;
    public static final int rangeMax = 2131297987;
    public static final int rangeMin = 2131297988;
    public static final int range_text;
    public static final int range_text_end;
    public static final int range_text_end_layout;
    public static final int range_text_start;
    public static final int range_text_start_layout;
    /**
     * The rb-prefixed names mix rbALL with rb_all. They are different fields, and case matters in
     * Java names.
     */
    public static final int rbALL;
    public static final int rbDocuments;
    public static final int rbDossiers;
    public static final int rb_all;
    public static final int rb_all_rsd;
    public static final int rb_allow_ho;
    public static final int rb_both;
    public static final int rb_chapter;
    public static final int rb_every_chapter;
    public static final int rb_every_page;
    public static final int rb_fit_page;
    public static final int rb_landscape;
    public static final int rb_none;
    public static final int rb_page;
    public static final int rb_page_rsd;
    public static final int rb_papersize;
    public static final int rb_portrait;
    public static final int rb_sum;
    public static final int rb_sum_viz;
    public static final int rb_viz;
    public static final int rcyc_global_results;
    public static final int rcyc_local_results;
    public static final int rcyc_search_units;
    public static final int reach_maximum_warning;
    public static final int recent_keyword_item_text_view;
    public static final int recently_searched = 2131298019;
    public static final int recently_viewed_recycler_view;
    public static final int recents_row;
    public static final int recommendation_fragment;
    public static final int recycle_content = 2131298023;
    public static final int recyclerView_related_items;
    public static final int recyclerView_related_items_list;
    public static final int recycler_view;
    public static final int recycler_view_log_info = 2131298027;
    public static final int refreshControl;
    public static final int refreshSearch;
    public static final int refreshSearchText;
    public static final int refresh_layout;
    public static final int refresh_progress_bar;
    public static final int regionMarkersList;
    public static final int regionScrollList;
    public static final int regionsList = 2131298035;
    public static final int regionsListContainer;
    public static final int regionsMarkersView;
    public static final int related_contents_container;
    public static final int related_items_fragment;
    public static final int relationship_percent = 2131298040;
    public static final int relationship_type = 2131298041;
    public static final int relativeLayout1 = 2131298042;
    public static final int relative_layout;
    public static final int remember_me_check_box;
    public static final int remember_me_container;
    public static final int remember_me_text;
    public static final int remove_from_group;
    public static final int rename_failure_banner;
    public static final int rename_response_layout;
    public static final int reset;
    public static final int resetButton;
    public static final int reset_run_button;
    public static final int restart_preview;
    public static final int return_library_button;
    public static final int return_scan_result;
    public static final int rgFilterType;
    /**
     * rg_orientation_options is 2131298057 and rg_pages is 2131298058, which are consecutive
     * because no field sits between them.
     */
    public static final int rg_orientation_options = 2131298057;
    public static final int rg_pages = 2131298058;
    public static final int rg_pages_rsd;
    public static final int right = 2131298060;
    public static final int right_icon = 2131298061;
    public static final int right_icons = 2131298062;
    public static final int right_part_scan_or_barcode;
    public static final int right_picker;
    public static final int right_side = 2131298065;
    public static final int righttest_space;
    public static final int rl_download_progress = 2131298067;
    public static final int root = 2131298068;
    public static final int row = 2131298069;
    public static final int row_reverse = 2131298070;
    public static final int rsd_action_bar;
    public static final int rsd_action_options_container;
    public static final int rsd_actionbar_title;
    public static final int rsd_add_to_library;
    public static final int rsd_add_to_library_container;
    public static final int rsd_add_to_library_progressbar;
    public static final int rsd_annotation_actionbar = 2131298077;
    public static final int rsd_back_button;
    public static final int rsd_chapter_button;
    public static final int rsd_close_button;
    public static final int rsd_collaboration_button;
    public static final int rsd_collaboration_text_after_icon;
    public static final int rsd_comment_button;
    public static final int rsd_current_layout_name;
    public static final int rsd_default_image;
    public static final int rsd_document_name;
    public static final int rsd_document_name_container;
    public static final int rsd_dropshadow;
    public static final int rsd_edit_button;
    public static final int rsd_icon;
    public static final int rsd_info_button;
    public static final int rsd_info_tv = 2131298092;
    public static final int rsd_menu_icons = 2131298093;
    public static final int rsd_more_button;
    public static final int rsd_more_button_layout = 2131298095;
    public static final int rsd_no_image_in_recommendations;
    public static final int rsd_no_image_in_recommendations_top;
    public static final int rsd_notification_icon;
    public static final int rsd_notification_icon_click_container;
    public static final int rsd_offline_trans_button;
    public static final int rsd_offline_trans_count;
    public static final int rsd_offline_trans_icon;
    public static final int rsd_offline_trans_tv = 2131298103;
    public static final int rsd_pageby_button;
    public static final int rsd_pageby_tv = 2131298105;
    public static final int rsd_popup_layout_list = 2131298106;
    public static final int rsd_reprompt_button;
    public static final int rsd_reprompt_tv = 2131298108;
    public static final int rsd_reset_button;
    public static final int rsd_reset_text;
    public static final int rsd_reset_tv;
    public static final int rsd_share_button;
    public static final int rsd_share_tv = 2131298113;
    public static final int rsd_toc_button;
    public static final int saml_login_button_container;
    public static final int saml_login_button_icon;
    public static final int saml_login_button_label;
    public static final int saml_login_button_round_icon;
    public static final int saml_login_button_round_label;
    public static final int saml_text_login_button;
    public static final int satellite = 2131298121;
    public static final int save_image_matrix = 2131298122;
    public static final int save_non_transition_alpha = 2131298123;
    public static final int save_scale_type = 2131298124;
    public static final int scan_hint;
    public static final int scan_left_curtain;
    public static final int scan_right_curtain;
    public static final int scan_text;
    public static final int scan_top_curtain;
    public static final int scanned_list_view;
    public static final int scannedlist_btn;
    public static final int scanner_btn;
    /**
     * screen is 2131298133 and scrollIndicatorDown, the next field, is 2131298135, so 2131298134
     * is skipped. Consecutive fields are not guaranteed consecutive values.
     */
    public static final int screen = 2131298133;
    public static final int scrollIndicatorDown = 2131298135;
    public static final int scrollIndicatorUp = 2131298136;
    public static final int scrollView = 2131298137;
    public static final int scroll_content;
    public static final int scroll_view;
    public static final int scrollable = 2131298140;
    public static final int seafoam_group;
    /**
     * search is a single-word id, separate from the searchBoxFragment* and search_box_* families
     * that follow.
     */
    public static final int search;
    public static final int searchBoxFragmentListView;
    public static final int searchBoxFragmentLoaderView;
    public static final int searchBoxFragmentNoResultView;
    public static final int searchBoxFragmentSearchContent;
    public static final int searchBoxFragmentSuggestionsLayout = 2131298147;
    public static final int search_background_banner = 2131298148;
    public static final int search_badge = 2131298149;
    public static final int search_bar = 2131298150;
    public static final int search_book_contents_failed = 2131298151;
    public static final int search_book_contents_succeeded = 2131298152;
    /**
     * The search_box_*_buttom names are used as spelled. A rename must update every use, or the
     * code that references them will not compile.
     */
    public static final int search_box_add_search_buttom;
    public static final int search_box_back_buttom;
    public static final int search_box_cross_buttom;
    public static final int search_box_customed_view = 2131298156;
    public static final int search_box_done_buttom;
    /**
     * Long names like this are still plain int fields. Their length or wording has no effect on
     * the value.
     */
    public static final int search_box_item_left_space_before_checkbox_or_history_icron;
    public static final int search_box_padding_above_input_text;
}
