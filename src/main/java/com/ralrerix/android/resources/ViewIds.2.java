package com.ralrerix.android.resources;

/**
 * Each constant is a public static final int, and the class is final, so callers read the values
 * through the class name and cannot subclass it. Every value shown here is one greater than the
 * value before it, counting each declared field, whether or not that field has a visible
 * initializer. Keep that order in mind when adding or moving a field, because the numbering
 * follows declaration order.
 */
final public class ViewIds
{
   /**
    * A field with no initializer here is not a compile-time constant. It cannot be used as a
    * switch case label, and callers read it at run time. A field with an initializer is a constant
    * variable: javac copies its value into every class that uses it, so changing a value has no
    * effect on those classes until they are recompiled.
    */
   public static final int desc;
   public static final int description;
   public static final int description_layout;
   /**
    * All values shown run from 2131296755 to 2131297139. They are all positive and well below
    * Integer.MAX_VALUE (2147483647), so they fit in an int without overflow. Sorting them
    * numerically gives the same order as declaration order.
    */
   public static final int design_bottom_sheet = 2131296755;
   public static final int design_menu_item_action_area = 2131296756;
   public static final int design_menu_item_action_area_stub = 2131296757;
   public static final int design_menu_item_text = 2131296758;
   public static final int design_navigation_view = 2131296759;
   /**
    * The ten fields from here through detail_filter_panel_search_to_be_extend sit between
    * design_navigation_view (2131296759) and detail_message (2131296770). That gap leaves exactly
    * ten values, 2131296760 to 2131296769, one for each field.
    */
   public static final int detail_filter_panel;
   public static final int detail_filter_panel_search_bar;
   public static final int detail_filter_panel_search_bar_back_icon;
   public static final int detail_filter_panel_search_bar_cross_icon;
   public static final int detail_filter_panel_search_bar_other_area_except_searhview;
   public static final int detail_filter_panel_search_bar_search_area;
   public static final int detail_filter_panel_search_bar_search_box;
   public static final int detail_filter_panel_search_bar_search_icon;
   public static final int detail_filter_panel_search_bar_search_input;
   public static final int detail_filter_panel_search_to_be_extend;
   /**
    * The sequence picks up again here. The next assigned values are dialog_button at 2131296772
    * and disabled at 2131296778, and the gaps before each of them match the number of fields
    * declared in between.
    */
   public static final int detail_message = 2131296770;
   public static final int details;
   public static final int dialog_button = 2131296772;
   public static final int dialog_library_style2_container;
   public static final int disable_view;
   public static final int disabled = 2131296778;
   public static final int discard_signature = 2131296779;
   public static final int dismissButton;
   public static final int divider_line;
   public static final int doc_image;
   public static final int doc_name_text = 2131296783;
   public static final int doc_preview = 2131296784;
   public static final int docked_group_header;
   public static final int done_textview;
   public static final int dossierAuthorInfo = 2131296787;
   public static final int dossierAuthorInfoTotal = 2131296788;
   public static final int dossierAuthorLayout = 2131296789;
   /**
    * The eight fields from dossier_actionbar_add_to_group through dossier_cancel_login_button fall
    * between dossierAuthorLayout (2131296789) and dossier_change_password_content_container
    * (2131296798), which leaves the eight values 2131296790 to 2131296797.
    */
   public static final int dossier_actionbar_add_to_group;
   public static final int dossier_advanced_settings;
   public static final int dossier_back_button;
   public static final int dossier_banner_container;
   public static final int dossier_banner_layout;
   public static final int dossier_barcode_center_info_container;
   public static final int dossier_barcode_view_layout;
   public static final int dossier_cancel_login_button;
   public static final int dossier_change_password_content_container = 2131296798;
   public static final int dossier_change_password_view;
   public static final int dossier_change_server_view;
   public static final int dossier_chapter_page_found_location = 2131296801;
   public static final int dossier_chapter_page_found_location_layout = 2131296802;
   public static final int dossier_collaboration_author_image;
   public static final int dossier_collaboration_author_image_layout = 2131296804;
   public static final int dossier_collaboration_bottom_view;
   public static final int dossier_collaboration_comment_author_name;
   public static final int dossier_collaboration_comment_text_more = 2131296807;
   public static final int dossier_collaboration_commnet_detail_text;
   public static final int dossier_collaboration_commnet_time;
   public static final int dossier_collaboration_icon_layout;
   public static final int dossier_collaboration_item_delete_button;
   public static final int dossier_collaboration_item_swipe;
   public static final int dossier_collaboration_panel_comment_edit_text;
   public static final int dossier_collaboration_panel_item_list;
   public static final int dossier_collaboration_surface_view;
   public static final int dossier_collaboration_user_default_image;
   public static final int dossier_collaboration_user_profile_text;
   public static final int dossier_content;
   public static final int dossier_count;
   public static final int dossier_debug_settings;
   public static final int dossier_default_image;
   public static final int dossier_delete_actionbar_done_text;
   public static final int dossier_delete_actionbar_select_all;
   public static final int dossier_delete_actionbar_selected_number_text;
   public static final int dossier_delete_actionbar_share;
   public static final int dossier_delete_actionbar_trash;
   public static final int dossier_delete_item_right_corner_check = 2131296827;
   public static final int dossier_description = 2131296828;
   public static final int dossier_dialog_toolbar;
   public static final int dossier_drawer_add_group_icon;
   public static final int dossier_drawer_category_icon;
   public static final int dossier_drawer_category_name;
   public static final int dossier_each_tab_empty_hint_view = 2131296833;
   public static final int dossier_ellipsis_text;
   public static final int dossier_files_none;
   public static final int dossier_footer = 2131296836;
   public static final int dossier_fullscreen_offline;
   public static final int dossier_fullscreen_offline_wrapper;
   public static final int dossier_fullscreen_server_error;
   public static final int dossier_guest_login_icon;
   public static final int dossier_guest_login_text;
   public static final int dossier_help_support;
   public static final int dossier_highlighted_text;
   public static final int dossier_horizontal_progress_bar;
   public static final int dossier_horizontal_progress_bar_image_view;
   public static final int dossier_image_with_default = 2131296846;
   public static final int dossier_info;
   public static final int dossier_info_content = 2131296848;
   public static final int dossier_info_window = 2131296849;
   public static final int dossier_info_window_section_1 = 2131296850;
   public static final int dossier_layout = 2131296851;
   public static final int dossier_legal;
   public static final int dossier_libarary_search_extra_info = 2131296853;
   public static final int dossier_libarary_search_item_title = 2131296854;
   public static final int dossier_library_back;
   public static final int dossier_library_cancel;
   public static final int dossier_library_cancel_info2;
   public static final int dossier_library_cancel_title = 2131296858;
   public static final int dossier_library_card_edit_bottom_icons = 2131296859;
   public static final int dossier_library_card_img_layout;
   public static final int dossier_library_card_item_unread_number_layout;
   public static final int dossier_library_card_message_icon;
   public static final int dossier_library_card_unread_number;
   public static final int dossier_library_certificated;
   public static final int dossier_library_content = 2131296865;
   public static final int dossier_library_delete_actionbar_view;
   public static final int dossier_library_doc_home_icon;
   public static final int dossier_library_drawer_action_icon;
   public static final int dossier_library_drawer_icon;
   public static final int dossier_library_file_delete_icon;
   public static final int dossier_library_file_edit_checkbox;
   public static final int dossier_library_file_item_create_time;
   public static final int dossier_library_file_item_default_icon = 2131296873;
   public static final int dossier_library_file_item_mstr_icon;
   public static final int dossier_library_file_item_pdf_icon;
   public static final int dossier_library_file_share_icon;
   public static final int dossier_library_grid_edit_checkbox;
   public static final int dossier_library_group_name_tv;
   public static final int dossier_library_icon_card_view;
   public static final int dossier_library_icon_list_view;
   public static final int dossier_library_layout;
   public static final int dossier_library_list_edit_checkbox;
   public static final int dossier_library_list_edit_righttest_icons = 2131296883;
   public static final int dossier_library_list_info_icon;
   public static final int dossier_library_list_info_layout = 2131296885;
   public static final int dossier_library_list_item_card;
   public static final int dossier_library_list_item_default_dossier_icon;
   public static final int dossier_library_list_item_default_rsd_icon;
   public static final int dossier_library_list_item_dossier_icon;
   public static final int dossier_library_list_item_dossier_img;
   public static final int dossier_library_list_item_dossier_img_layout;
   public static final int dossier_library_list_item_dossier_name;
   public static final int dossier_library_list_item_from_and_source_layout_larger_than_720dp;
   public static final int dossier_library_list_item_from_and_source_layout_less_than_720dp;
   public static final int dossier_library_list_item_from_source_text;
   public static final int dossier_library_list_item_rsd_icon;
   public static final int dossier_library_list_item_rsd_icon_after_dossier_name;
   public static final int dossier_library_list_item_unread_number_layout;
   public static final int dossier_library_list_item_update_time_text;
   public static final int dossier_library_list_message_icon;
   public static final int dossier_library_list_message_unread_number;
   public static final int dossier_library_list_right_line_layout;
   public static final int dossier_library_mode_switch_icon;
   public static final int dossier_library_no_content_in_favorite_category;
   public static final int dossier_library_no_content_in_group_category;
   public static final int dossier_library_no_in_all_dossier_category;
   public static final int dossier_library_no_in_filtered_dossier_category;
   public static final int dossier_library_no_in_recent_content_category;
   public static final int dossier_library_none;
   public static final int dossier_library_notification_icon;
   public static final int dossier_library_permission;
   /**
    * dossier_library_recycler_container (2131296912) and dossier_library_recycler_view_layout
    * (2131296915) are three apart. That leaves 2131296913 and 2131296914 for the two recycler_view
    * fields declared between them.
    */
   public static final int dossier_library_recycler_container = 2131296912;
   public static final int dossier_library_recycler_view;
   public static final int dossier_library_recycler_view_in_list;
   public static final int dossier_library_recycler_view_layout = 2131296915;
   public static final int dossier_library_refresh;
   /**
    * dossier_library_search_history_clear_button and dossier_library_search_history_clear_buttton
    * are separate fields with separate values. A lookup gets whichever constant its exact spelling
    * names, and the two are not interchangeable.
    */
   public static final int dossier_library_search_history_clear_button;
   /**
    * This value is 2131296918. The field above it is the one slot before it in the sequence, so it
    * does not share this number.
    */
   public static final int dossier_library_search_history_clear_buttton = 2131296918;
   public static final int dossier_library_search_history_title = 2131296919;
   public static final int dossier_library_search_item_icon = 2131296920;
   public static final int dossier_library_search_view_all = 2131296921;
   public static final int dossier_library_sort;
   public static final int dossier_library_top_linear_progressbar;
   public static final int dossier_library_user_profile_image;
   public static final int dossier_library_user_profile_text;
   public static final int dossier_library_user_setting;
   public static final int dossier_line_separator;
   /**
    * After dossier_library_search_view_all (2131296921), six fields are declared before this one,
    * from dossier_library_sort to dossier_line_separator. They fill 2131296922 to 2131296927, so
    * this one lands on 2131296928.
    */
   public static final int dossier_line_separator1 = 2131296928;
   public static final int dossier_line_separator2;
   public static final int dossier_lirary_file_item_card;
   public static final int dossier_lirary_file_item_dossier_img;
   public static final int dossier_lirary_file_item_dossier_img_layout = 2131296932;
   public static final int dossier_lirary_file_item_dossier_name;
   public static final int dossier_login_actionbar = 2131296934;
   public static final int dossier_login_actionbar_icon;
   public static final int dossier_login_actionbar_title;
   public static final int dossier_login_advanced_setting_container;
   public static final int dossier_login_advanced_setting_icon;
   public static final int dossier_login_big_background;
   public static final int dossier_login_certificate_error;
   public static final int dossier_login_close_icon;
   public static final int dossier_login_container_themed;
   public static final int dossier_login_container_themed_background;
   public static final int dossier_login_container_themed_content = 2131296944;
   public static final int dossier_login_credential_fullscreen_container = 2131296945;
   public static final int dossier_login_credential_popover_container = 2131296946;
   public static final int dossier_login_element_equal_width_container;
   public static final int dossier_login_header_fullscreen_container = 2131296948;
   public static final int dossier_login_icon;
   public static final int dossier_login_loading_container = 2131296950;
   public static final int dossier_login_offline_view;
   public static final int dossier_login_once_container_themed;
   public static final int dossier_login_once_fullscreen_container = 2131296953;
   public static final int dossier_login_server_error;
   public static final int dossier_login_themed_body = 2131296955;
   public static final int dossier_login_themed_credential;
   public static final int dossier_login_themed_error;
   public static final int dossier_login_themed_header;
   public static final int dossier_login_time_out;
   public static final int dossier_login_usher_fullscreen_container = 2131296960;
   public static final int dossier_login_usher_popover_container = 2131296961;
   public static final int dossier_login_view_container;
   public static final int dossier_main_action_bar_view;
   public static final int dossier_name;
   public static final int dossier_no_image_in_recommendations;
   public static final int dossier_no_image_in_recommendations_top;
   public static final int dossier_no_notificatioin_icon_font = 2131296967;
   public static final int dossier_notification_additional_information_layout = 2131296968;
   public static final int dossier_notification_author_image = 2131296969;
   public static final int dossier_notification_author_image_layout;
   public static final int dossier_notification_bottom_view = 2131296971;
   public static final int dossier_notification_button_layout;
   public static final int dossier_notification_clear = 2131296973;
   public static final int dossier_notification_comment_author_name;
   public static final int dossier_notification_commnet_detail_text;
   public static final int dossier_notification_commnet_time;
   public static final int dossier_notification_confirm_button;
   public static final int dossier_notification_confirm_progress;
   public static final int dossier_notification_confirm_progress_layout;
   public static final int dossier_notification_confirm_success;
   public static final int dossier_notification_content_layout = 2131296981;
   public static final int dossier_notification_disable_view = 2131296982;
   public static final int dossier_notification_error_message;
   public static final int dossier_notification_error_message_layout;
   public static final int dossier_notification_ignore_button;
   public static final int dossier_notification_item_delete_button;
   public static final int dossier_notification_item_mark_as_read_button;
   public static final int dossier_notification_item_swipe;
   public static final int dossier_notification_laoding_progressbar;
   public static final int dossier_notification_mstr_download_delete_button;
   public static final int dossier_notification_mstr_download_mark_as_read_button;
   public static final int dossier_notification_mstr_download_swipe;
   public static final int dossier_notification_no_result = 2131296993;
   public static final int dossier_notification_no_result_description = 2131296994;
   public static final int dossier_notification_no_result_text = 2131296995;
   public static final int dossier_notification_surface_view;
   public static final int dossier_notification_title_and_unread = 2131296997;
   public static final int dossier_notification_user_default_image;
   public static final int dossier_notification_user_profile_text;
   public static final int dossier_notifications_panel_item_list;
   public static final int dossier_notifications_panel_title = 2131297001;
   public static final int dossier_notifications_panel_title_layout = 2131297002;
   public static final int dossier_offline_indicator;
   public static final int dossier_options_layout = 2131297004;
   public static final int dossier_options_view = 2131297005;
   public static final int dossier_page_fragment_container;
   public static final int dossier_pre_credential_fullscreen_container = 2131297007;
   public static final int dossier_progress_text_view;
   public static final int dossier_progress_view;
   public static final int dossier_report_problem;
   /**
    * From here through dossier_search_visualization_headers_layout, all 58 fields carry
    * initializers with no gaps: 2131297011 to 2131297068, one per line. Every constant in this run
    * can therefore be used as a switch case label.
    */
   public static final int dossier_search_attributes = 2131297011;
   public static final int dossier_search_content_parent_layout = 2131297012;
   public static final int dossier_search_for_visulazation_attributes_and_metrics_area = 2131297013;
   public static final int dossier_search_full_screen_attributes = 2131297014;
   public static final int dossier_search_full_screen_author_layout = 2131297015;
   public static final int dossier_search_full_screen_author_name = 2131297016;
   public static final int dossier_search_full_screen_author_or_file_path_layout = 2131297017;
   public static final int dossier_search_full_screen_card_view = 2131297018;
   public static final int dossier_search_full_screen_chapter_icon = 2131297019;
   public static final int dossier_search_full_screen_chapter_name = 2131297020;
   public static final int dossier_search_full_screen_content = 2131297021;
   public static final int dossier_search_full_screen_dossier_name = 2131297022;
   public static final int dossier_search_full_screen_dossier_or_rsd_icon = 2131297023;
   public static final int dossier_search_full_screen_icon_for_attributes = 2131297024;
   public static final int dossier_search_full_screen_icon_for_metrics = 2131297025;
   public static final int dossier_search_full_screen_icon_for_visualization = 2131297026;
   public static final int dossier_search_full_screen_icon_notifcation = 2131297027;
   public static final int dossier_search_full_screen_icon_notifcation_number_text = 2131297028;
   /**
    * dossier_search_full_screen_icon_notifcation and dossier_search_full_screen_icon_notification
    * are separate fields. The first is 2131297027, and this one falls at the slot between
    * 2131297028 and 2131297030.
    */
   public static final int dossier_search_full_screen_icon_notification;
   public static final int dossier_search_full_screen_icon_title_layout = 2131297030;
   public static final int dossier_search_full_screen_icon_view = 2131297031;
   public static final int dossier_search_full_screen_icon_view_number_text = 2131297032;
   public static final int dossier_search_full_screen_item_content = 2131297033;
   public static final int dossier_search_full_screen_item_img = 2131297034;
   public static final int dossier_search_full_screen_item_notification = 2131297035;
   public static final int dossier_search_full_screen_item_title = 2131297036;
   public static final int dossier_search_full_screen_item_view_number = 2131297037;
   public static final int dossier_search_full_screen_left_icon_view = 2131297038;
   public static final int dossier_search_full_screen_metrics = 2131297039;
   public static final int dossier_search_full_screen_name_for_attributes = 2131297040;
   public static final int dossier_search_full_screen_name_for_metrics = 2131297041;
   public static final int dossier_search_full_screen_name_for_visualization = 2131297042;
   public static final int dossier_search_full_screen_right_arrow_from_dossier_to_chapter = 2131297043;
   public static final int dossier_search_full_screen_update_time = 2131297044;
   public static final int dossier_search_full_screen_vertical_gap_between_title_and_author = 2131297045;
   public static final int dossier_search_full_screen_visualization = 2131297046;
   public static final int dossier_search_full_screen_visualization_headers_layout = 2131297047;
   public static final int dossier_search_has_result_content = 2131297048;
   public static final int dossier_search_icon_for_attributes = 2131297049;
   public static final int dossier_search_icon_for_attributes_filled_icon = 2131297050;
   public static final int dossier_search_icon_for_metrics = 2131297051;
   public static final int dossier_search_icon_for_metrics_fill = 2131297052;
   public static final int dossier_search_icon_for_visualization = 2131297053;
   public static final int dossier_search_layer_icon_for_attributes = 2131297054;
   public static final int dossier_search_layer_icon_for_metrics = 2131297055;
   public static final int dossier_search_metrics = 2131297056;
   public static final int dossier_search_name_for_attributes = 2131297057;
   public static final int dossier_search_name_for_metrics = 2131297058;
   public static final int dossier_search_name_for_visualization = 2131297059;
   public static final int dossier_search_no_result = 2131297060;
   public static final int dossier_search_no_result_found = 2131297061;
   public static final int dossier_search_result = 2131297062;
   public static final int dossier_search_result_empty_space_above_recycle_view = 2131297063;
   public static final int dossier_search_result_empty_space_below_actionbar = 2131297064;
   public static final int dossier_search_right_info_panel = 2131297065;
   public static final int dossier_search_title_icon = 2131297066;
   public static final int dossier_search_visualization = 2131297067;
   public static final int dossier_search_visualization_headers_layout = 2131297068;
   /**
    * After the contiguous search run ends at 2131297068, this field and dossier_server take the
    * next two slots, because dossier_server_container is 2131297071.
    */
   public static final int dossier_selected_indicator;
   public static final int dossier_server;
   public static final int dossier_server_container = 2131297071;
   public static final int dossier_server_name;
   public static final int dossier_setting;
   public static final int dossier_setting_library_add = 2131297074;
   public static final int dossier_setting_log_empty;
   public static final int dossier_setting_log_recycler;
   public static final int dossier_setting_log_refresh;
   public static final int dossier_setting_notification_setting = 2131297078;
   public static final int dossier_setting_notification_setting_text = 2131297079;
   public static final int dossier_setting_notification_setting_toggle_button;
   public static final int dossier_setting_panel_auto_add_to_library_text = 2131297081;
   public static final int dossier_setting_panel_auto_add_to_library_toggle_button;
   public static final int dossier_setting_panel_notification_setting_title = 2131297083;
   public static final int dossier_setting_reset_tips;
   public static final int dossier_setting_reset_tips_text = 2131297085;
   public static final int dossier_setting_reset_tips_toggle_button;
   public static final int dossier_setting_right_panel;
   public static final int dossier_share;
   public static final int dossier_share_dossier_bookmark_info = 2131297089;
   public static final int dossier_share_dossier_include_bookmark;
   public static final int dossier_share_dossier_info = 2131297091;
   public static final int dossier_share_dossier_more_options = 2131297092;
   public static final int dossier_share_dossier_send_to = 2131297093;
   public static final int dossier_share_user_list_container;
   public static final int dossier_share_user_list_view;
   public static final int dossier_smal_login_view;
   public static final int dossier_sort = 2131297097;
   public static final int dossier_thumb_image = 2131297098;
   public static final int dossier_thumb_image_none = 2131297099;
   public static final int dossier_title;
   public static final int dossier_tutorials_description;
   public static final int dossier_tutorials_layoutDots;
   public static final int dossier_tutorials_ll_title_description = 2131297103;
   public static final int dossier_tutorials_pic;
   public static final int dossier_tutorials_relativeLayout = 2131297105;
   public static final int dossier_tutorials_skip_or_next;
   public static final int dossier_tutorials_title;
   public static final int dossier_tutorials_viewpager;
   public static final int dossier_type_none;
   public static final int dossier_unread_notification_text = 2131297110;
   public static final int dossier_updated_message = 2131297111;
   public static final int dossier_updated_titile = 2131297112;
   public static final int dossier_user_list_view;
   public static final int dossier_version;
   public static final int dossier_version_warning_text = 2131297115;
   public static final int dot = 2131297116;
   public static final int down_arrow;
   public static final int download_latest_file_button = 2131297118;
   public static final int download_notification_info_layout = 2131297119;
   public static final int download_recommendation = 2131297120;
   public static final int download_usher_link_container;
   public static final int downloaded_file_recycler_list_view;
   public static final int downloaded_file_recycler_view;
   public static final int downloaded_files_cardview;
   public static final int downloads_row;
   public static final int dpcAppHasBeenReset;
   public static final int dpcConfirmProcessing;
   public static final int dpcConfirmText;
   public static final int dpcCreateText;
   /**
    * dpcCreateUI is 2131297130 and dpcEnterUI is 2131297132, so only dpcEnterText sits between
    * them, at 2131297131.
    */
   public static final int dpcCreateUI = 2131297130;
   public static final int dpcEnterText;
   public static final int dpcEnterUI = 2131297132;
   public static final int dpcHasExpired;
   public static final int dpcInvalidPasswordText;
   public static final int dpcLockout;
   public static final int dpcNewPwdEqualsOld;
   public static final int dpcOKButton;
   public static final int dpcProcessing;
   /**
    * Six fields sit between dpcEnterUI (2131297132) and dpcReqsUI (2131297139), from dpcHasExpired
    * to dpcProcessing. They match the six values 2131297133 to 2131297138.
    */
   public static final int dpcReqsUI = 2131297139;
   public static final int dpcReusedPwdOKButton;
   public static final int dpcTooManyFailuresText;
   public static final int dpc_alignment;
   public static final int dpc_confirm_not_matched;
}
