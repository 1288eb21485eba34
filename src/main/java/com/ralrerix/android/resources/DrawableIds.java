/*
 * Gives fixed names to 595 int values and defines nothing else: no methods, no instance state, and
 * no order in which anything must be called. Each field is a static final int set from a literal,
 * which makes it a compile-time constant. Java copies such a value into every class that reads it,
 * so a caller sees a changed value only after it is itself recompiled. The values form one
 * unbroken run from 2131230726 to 2131231320. Each field is exactly one greater than the field
 * declared above it, so no two names share a value and a value can be turned back into exactly one
 * name.
 */
package com.ralrerix.android.resources;

/**
 * Declared final so no subclass can exist to add or hide names. No constructor is written, so Java
 * supplies a public no-argument one. Such an instance would hold nothing, because every field is
 * static. Fields are read through the class name, and since they are constants they can also serve
 * as case labels in a switch on an int.
 */
public final class DrawableIds {
    /**
     * First value of the run. A field's value is 2131230726 plus the number of fields declared
     * before it. For example, abc_ab_share_pack_mtrl_alpha has two fields before it, so its value
     * is 2131230726 + 2 = 2131230728. A name's value depends only on its position, so moving,
     * adding or removing a field changes the value of every field below it.
     */
    public static final int _img_dossier_default = 2131230726;
    /**
     * Second field, so 2131230726 + 1 = 2131230727. It sits directly after _img_dossier_default,
     * and the two leading-underscore names are the only fields with that prefix.
     */
    public static final int _img_rsd_default = 2131230727;
    /**
     * The abc_ names run from here through abc_vector_test: 86 fields valued 2131230728 to
     * 2131230813. The first value plus the count minus one gives the last, 2131230728 + 85 =
     * 2131230813, which confirms there is no gap inside the group.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230728;
    public static final int abc_action_bar_item_background_material = 2131230729;
    public static final int abc_btn_borderless_material = 2131230730;
    public static final int abc_btn_check_material = 2131230731;
    public static final int abc_btn_check_material_anim = 2131230732;
    /**
     * The _000 and _015 pair sits next to each other, so their values differ by exactly one:
     * 2131230733 and 2131230734. The names carry numbers, but the values come from declaration
     * order, not from those numbers.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230733;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230734;
    public static final int abc_btn_colored_material = 2131230735;
    public static final int abc_btn_default_mtrl_shape = 2131230736;
    public static final int abc_btn_radio_material = 2131230737;
    public static final int abc_btn_radio_material_anim = 2131230738;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230739;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230740;
    /**
     * Same pattern for the _00001 and _00012 pair, valued 2131230741 and 2131230742. The numeric
     * suffix in a name has no arithmetic link to its value.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230741;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230742;
    public static final int abc_cab_background_internal_bg = 2131230743;
    public static final int abc_cab_background_top_material = 2131230744;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230745;
    public static final int abc_control_background_material = 2131230746;
    public static final int abc_dialog_material_background = 2131230747;
    public static final int abc_edit_text_material = 2131230748;
    public static final int abc_ic_ab_back_material = 2131230749;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230750;
    public static final int abc_ic_clear_material = 2131230751;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230752;
    public static final int abc_ic_go_search_api_material = 2131230753;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230754;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230755;
    public static final int abc_ic_menu_overflow_material = 2131230756;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230757;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230758;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230759;
    public static final int abc_ic_search_api_material = 2131230760;
    public static final int abc_ic_star_black_16dp = 2131230761;
    public static final int abc_ic_star_black_36dp = 2131230762;
    public static final int abc_ic_star_black_48dp = 2131230763;
    public static final int abc_ic_star_half_black_16dp = 2131230764;
    public static final int abc_ic_star_half_black_36dp = 2131230765;
    public static final int abc_ic_star_half_black_48dp = 2131230766;
    public static final int abc_ic_voice_search_api_material = 2131230767;
    public static final int abc_item_background_holo_dark = 2131230768;
    public static final int abc_item_background_holo_light = 2131230769;
    public static final int abc_list_divider_material = 2131230770;
    public static final int abc_list_divider_mtrl_alpha = 2131230771;
    public static final int abc_list_focused_holo = 2131230772;
    public static final int abc_list_longpressed_holo = 2131230773;
    public static final int abc_list_pressed_holo_dark = 2131230774;
    public static final int abc_list_pressed_holo_light = 2131230775;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230776;
    public static final int abc_list_selector_background_transition_holo_light = 2131230777;
    public static final int abc_list_selector_disabled_holo_dark = 2131230778;
    public static final int abc_list_selector_disabled_holo_light = 2131230779;
    public static final int abc_list_selector_holo_dark = 2131230780;
    public static final int abc_list_selector_holo_light = 2131230781;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230782;
    public static final int abc_popup_background_mtrl_mult = 2131230783;
    public static final int abc_ratingbar_indicator_material = 2131230784;
    public static final int abc_ratingbar_material = 2131230785;
    public static final int abc_ratingbar_small_material = 2131230786;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230787;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230788;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230789;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230790;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230791;
    public static final int abc_seekbar_thumb_material = 2131230792;
    public static final int abc_seekbar_tick_mark_material = 2131230793;
    public static final int abc_seekbar_track_material = 2131230794;
    public static final int abc_spinner_mtrl_am_alpha = 2131230795;
    public static final int abc_spinner_textfield_background_material = 2131230796;
    public static final int abc_switch_thumb_material = 2131230797;
    public static final int abc_switch_track_mtrl_alpha = 2131230798;
    public static final int abc_tab_indicator_material = 2131230799;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230800;
    public static final int abc_text_cursor_material = 2131230801;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131230802;
    public static final int abc_text_select_handle_left_mtrl_light = 2131230803;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230804;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131230805;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131230806;
    public static final int abc_text_select_handle_right_mtrl_light = 2131230807;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230808;
    public static final int abc_textfield_default_mtrl_alpha = 2131230809;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230810;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230811;
    public static final int abc_textfield_search_material = 2131230812;
    public static final int abc_vector_test = 2131230813;
    /**
     * First field after the abc_ group, so it takes the next value, 2131230814. Fields from here
     * to the btn_ group are single names or short runs that follow the same one-step rule.
     */
    public static final int add_to_library_button_shape = 2131230814;
    public static final int add_to_library_circle = 2131230815;
    public static final int avd_hide_password = 2131230816;
    public static final int avd_show_password = 2131230817;
    public static final int blue_circle_shape = 2131230818;
    public static final int blue_circle_with_white_border = 2131230819;
    /**
     * The btn_ names span 8 fields, 2131230820 to 2131230827. Each plain state name is declared
     * just before its matching _animation name, so each pair differs by one. That holds only while
     * nothing is inserted between them.
     */
    public static final int btn_checkbox_checked_mtrl = 2131230820;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230821;
    public static final int btn_checkbox_unchecked_mtrl = 2131230822;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230823;
    public static final int btn_radio_off_mtrl = 2131230824;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230825;
    public static final int btn_radio_on_mtrl = 2131230826;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230827;
    /**
     * A single field valued 2131230828. It sits between the btn_ and cal_ names and follows the
     * one-step rule like its neighbours.
     */
    public static final int button_text_color = 2131230828;
    public static final int cal_dynamic_selection_stepper_button_bg = 2131230829;
    public static final int certificate_validation_failed = 2131230830;
    public static final int certified_round_phone = 2131230831;
    public static final int certified_round_tablet = 2131230832;
    /**
     * The collaboration_ names span 7 fields, 2131230833 to 2131230839. Each name is used exactly
     * as spelled; a caller that refers to a slightly different spelling fails to compile rather
     * than picking up a wrong value.
     */
    public static final int collaboration_at_use_drawable_tap = 2131230833;
    public static final int collaboration_at_user_background = 2131230834;
    public static final int collaboration_at_user_drawable_disable = 2131230835;
    public static final int collaboration_at_user_drawable_normal = 2131230836;
    public static final int collaboration_contact_administrator_background = 2131230837;
    public static final int collaboration_error_message_background = 2131230838;
    public static final int collaboration_server_is_not_connected = 2131230839;
    /**
     * The common_ names begin here and run through
     * common_google_signin_btn_text_light_normal_background: 19 fields, 2131230840 to 2131230858.
     * The dark, light, focused, normal and background variants stay adjacent, so related names
     * have neighbouring values.
     */
    public static final int common_full_open_on_phone = 2131230840;
    public static final int common_google_signin_btn_icon_dark = 2131230841;
    public static final int common_google_signin_btn_icon_dark_focused = 2131230842;
    public static final int common_google_signin_btn_icon_dark_normal = 2131230843;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131230844;
    public static final int common_google_signin_btn_icon_disabled = 2131230845;
    public static final int common_google_signin_btn_icon_light = 2131230846;
    public static final int common_google_signin_btn_icon_light_focused = 2131230847;
    public static final int common_google_signin_btn_icon_light_normal = 2131230848;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131230849;
    public static final int common_google_signin_btn_text_dark = 2131230850;
    public static final int common_google_signin_btn_text_dark_focused = 2131230851;
    public static final int common_google_signin_btn_text_dark_normal = 2131230852;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131230853;
    public static final int common_google_signin_btn_text_disabled = 2131230854;
    public static final int common_google_signin_btn_text_light = 2131230855;
    public static final int common_google_signin_btn_text_light_focused = 2131230856;
    public static final int common_google_signin_btn_text_light_normal = 2131230857;
    public static final int common_google_signin_btn_text_light_normal_background = 2131230858;
    /**
     * Fields from here to design_snackbar_background continue the run with no gap. This one is
     * 2131230859, and design_snackbar_background ends at 2131230868.
     */
    public static final int connect_progress_background = 2131230859;
    public static final int connection_time_out = 2131230860;
    public static final int custom_ripple_background = 2131230861;
    public static final int date_picker_popup_bg = 2131230862;
    /**
     * The design_ names span 6 fields, 2131230863 to 2131230868. The visibility and visibility_off
     * names are adjacent, valued 2131230865 and 2131230866.
     */
    public static final int design_bottom_navigation_item_background = 2131230863;
    public static final int design_fab_background = 2131230864;
    public static final int design_ic_visibility = 2131230865;
    public static final int design_ic_visibility_off = 2131230866;
    public static final int design_password_eye = 2131230867;
    public static final int design_snackbar_background = 2131230868;
    public static final int dialog_style2_background = 2131230869;
    public static final int discussion_group_circle_shape = 2131230870;
    /**
     * The dossier_ names run from here through dossier_tutorial_pic_3: 51 fields, 2131230871 to
     * 2131230921. Together with the two leading-underscore names at the top, they are the prefixes
     * that carry dossier in their names.
     */
    public static final int dossier_actionbar_ripple = 2131230871;
    public static final int dossier_bookmark_tutorial = 2131230872;
    public static final int dossier_category_text_color = 2131230873;
    public static final int dossier_collaboration_edit_text_shape = 2131230874;
    public static final int dossier_custom_shadow = 2131230875;
    public static final int dossier_custom_toast_background = 2131230876;
    public static final int dossier_default_cover = 2131230877;
    public static final int dossier_filter_button = 2131230878;
    public static final int dossier_fullscreen_default_button = 2131230879;
    public static final int dossier_gridview_cover_favorite_btn_background = 2131230880;
    public static final int dossier_icon = 2131230881;
    public static final int dossier_icon_foreground = 2131230882;
    public static final int dossier_library_need_permission = 2131230883;
    public static final int dossier_library_swipe_tab = 2131230884;
    public static final int dossier_log_empty = 2131230885;
    /**
     * The name is used exactly as spelled, since callers must match it character for character.
     * Its value is 2131230886.
     */
    public static final int dossier_log_out_backgroud = 2131230886;
    public static final int dossier_login_blue_circle = 2131230887;
    public static final int dossier_login_button_shape = 2131230888;
    public static final int dossier_login_button_shape_light = 2131230889;
    public static final int dossier_login_empty_qr_background = 2131230890;
    public static final int dossier_login_error_background = 2131230891;
    public static final int dossier_login_mode_background = 2131230892;
    public static final int dossier_login_mode_background_material = 2131230893;
    public static final int dossier_login_mode_container_shape = 2131230894;
    public static final int dossier_login_mode_text_color = 2131230895;
    public static final int dossier_login_password_container_background = 2131230896;
    public static final int dossier_login_progress_shape = 2131230897;
    public static final int dossier_login_remember_me_checkbox_text_color = 2131230898;
    public static final int dossier_login_usher_circle = 2131230899;
    public static final int dossier_no_content = 2131230900;
    public static final int dossier_no_downloads = 2131230901;
    public static final int dossier_no_favorites = 2131230902;
    public static final int dossier_no_groups = 2131230903;
    public static final int dossier_no_recent_files = 2131230904;
    public static final int dossier_options_profile_background_phone = 2131230905;
    public static final int dossier_options_profile_background_tablet = 2131230906;
    public static final int dossier_progress_horizontal = 2131230907;
    public static final int dossier_prompt_ellipsis_text_background = 2131230908;
    public static final int dossier_prompt_selected_text_background = 2131230909;
    public static final int dossier_prompt_stepper_background = 2131230910;
    public static final int dossier_prompt_stepper_button_text_color = 2131230911;
    public static final int dossier_pulltorefresh = 2131230912;
    public static final int dossier_quick_connect_background = 2131230913;
    public static final int dossier_setting_background = 2131230914;
    public static final int dossier_sort_button = 2131230915;
    /**
     * dossier_splash_bg_1000 is declared before dossier_splash_bg_800, so it gets the smaller
     * value, 2131230916 against 2131230917. As elsewhere, the value follows declaration order, not
     * the number in the name.
     */
    public static final int dossier_splash_bg_1000 = 2131230916;
    public static final int dossier_splash_bg_800 = 2131230917;
    public static final int dossier_tutorial_bottom_image = 2131230918;
    /**
     * The three tutorial picture names are consecutive, 2131230919 to 2131230921, only because
     * they are declared next to each other. Inserting a field between them would shift the later
     * ones and break any arithmetic that assumes they are adjacent.
     */
    public static final int dossier_tutorial_pic_1 = 2131230919;
    public static final int dossier_tutorial_pic_2 = 2131230920;
    public static final int dossier_tutorial_pic_3 = 2131230921;
    /**
     * The last dossier_ field is 2131230921, so this field follows at 2131230922 and the single
     * names below continue from there.
     */
    public static final int download_progress = 2131230922;
    public static final int empty_comment = 2131230923;
    public static final int empty_mstr_folder = 2131230924;
    public static final int empty_pdf_folder = 2131230925;
    /**
     * The filter_panel_ names span 5 fields, 2131230926 to 2131230930. The plain searchbox shape
     * and its _disabled variant are adjacent, at 2131230928 and 2131230929.
     */
    public static final int filter_panel_apply_button_default_shape = 2131230926;
    public static final int filter_panel_apply_button_selected_shape = 2131230927;
    public static final int filter_panel_searchbox_shape = 2131230928;
    public static final int filter_panel_searchbox_shape_disabled = 2131230929;
    public static final int filter_panel_selected_item_shape = 2131230930;
    /**
     * Two googleg_ fields, 2131230931 and 2131230932. The disabled name comes first because it is
     * declared first.
     */
    public static final int googleg_disabled_color_18 = 2131230931;
    public static final int googleg_standard_color_18 = 2131230932;
    public static final int gray_circle_shape = 2131230933;
    public static final int gray_circle_with_white_border = 2131230934;
    public static final int grid_cell_feedback_background = 2131230935;
    /**
     * ic_launcher has 2131230936. The three ic_mtrl_chip_ names after it take 2131230937 to
     * 2131230939.
     */
    public static final int ic_launcher = 2131230936;
    public static final int ic_mtrl_chip_checked_black = 2131230937;
    public static final int ic_mtrl_chip_checked_circle = 2131230938;
    public static final int ic_mtrl_chip_close_circle = 2131230939;
    public static final int image_frame_recommendations = 2131230940;
    public static final int info_window_recommendations_style = 2131230941;
    public static final int initial_search = 2131230942;
    public static final int intelligent_enterprise_platform_white = 2131230943;
    public static final int invitation_sent = 2131230944;
    /**
     * The library_ names span 12 fields, 2131230945 to 2131230956. The three library_tutorial
     * image names at the end take 2131230954 to 2131230956.
     */
    public static final int library_drawer_category_item_bg = 2131230945;
    public static final int library_empty = 2131230946;
    public static final int library_list_item_background = 2131230947;
    public static final int library_notification = 2131230948;
    public static final int library_search_filter_capsule_rect_bg = 2131230949;
    public static final int library_search_filter_capsule_round_bg = 2131230950;
    public static final int library_search_filter_item_bg = 2131230951;
    public static final int library_search_filter_top_line_bg = 2131230952;
    public static final int library_tutorial_action_btn_bg = 2131230953;
    public static final int library_tutorial_drawer_img = 2131230954;
    public static final int library_tutorial_favorite_img = 2131230955;
    public static final int library_tutorial_group_img = 2131230956;
    public static final int light_gray_circle_shape = 2131230957;
    /**
     * loading_image_1 to loading_image_4 take 2131230958 to 2131230961. Each value is one more
     * than its predecessor, matching the digit in the name only while the four stay adjacent and
     * in this order.
     */
    public static final int loading_image_1 = 2131230958;
    public static final int loading_image_2 = 2131230959;
    public static final int loading_image_3 = 2131230960;
    public static final int loading_image_4 = 2131230961;
    /**
     * This field sits between loading_image_4 and the mstr_ group. Its value, 2131230962, comes
     * from where it is declared, not from where its name would fall among the others.
     */
    public static final int ralrerix_library_white = 2131230962;
    /**
     * The mstr_ names run from here through mstr_yelp_logo: 294 fields, 2131230963 to 2131231256.
     * They make up just under half of the 595 constants.
     */
    public static final int mstr_ab_solid_light_holo = 2131230963;
    /**
     * The mstr_action_bar_ names span 52 fields, 2131230964 to 2131231015. Most come in _dark,
     * _light and sometimes _off sets declared together. For example, about_dark, about_light and
     * about_off take 2131230964, 2131230965 and 2131230966.
     */
    public static final int mstr_action_bar_about_dark = 2131230964;
    public static final int mstr_action_bar_about_light = 2131230965;
    public static final int mstr_action_bar_about_off = 2131230966;
    public static final int mstr_action_bar_add_comment = 2131230967;
    public static final int mstr_action_bar_add_drawing = 2131230968;
    public static final int mstr_action_bar_add_to_favorite_dark = 2131230969;
    public static final int mstr_action_bar_add_to_favorite_light = 2131230970;
    public static final int mstr_action_bar_add_to_subscription_dark = 2131230971;
    public static final int mstr_action_bar_add_to_subscription_light = 2131230972;
    public static final int mstr_action_bar_annotation_dark = 2131230973;
    public static final int mstr_action_bar_annotation_light = 2131230974;
    public static final int mstr_action_bar_annotation_off = 2131230975;
    public static final int mstr_action_bar_delete = 2131230976;
    public static final int mstr_action_bar_done_holo_light = 2131230977;
    public static final int mstr_action_bar_edit_color = 2131230978;
    public static final int mstr_action_bar_edit_comment = 2131230979;
    public static final int mstr_action_bar_exit_full_screen_light = 2131230980;
    public static final int mstr_action_bar_filter_dark = 2131230981;
    public static final int mstr_action_bar_filter_light = 2131230982;
    public static final int mstr_action_bar_filter_off = 2131230983;
    public static final int mstr_action_bar_help_dark = 2131230984;
    public static final int mstr_action_bar_help_light = 2131230985;
    public static final int mstr_action_bar_layouts_dark = 2131230986;
    public static final int mstr_action_bar_layouts_light = 2131230987;
    public static final int mstr_action_bar_learn_more_dark = 2131230988;
    public static final int mstr_action_bar_learn_more_light = 2131230989;
    public static final int mstr_action_bar_light_shadow = 2131230990;
    public static final int mstr_action_bar_offline_transactions_dark = 2131230991;
    public static final int mstr_action_bar_offline_transactions_light = 2131230992;
    public static final int mstr_action_bar_offline_transactions_off = 2131230993;
    public static final int mstr_action_bar_overflow_menu_dark = 2131230994;
    public static final int mstr_action_bar_overflow_menu_light = 2131230995;
    public static final int mstr_action_bar_page_by_dark = 2131230996;
    public static final int mstr_action_bar_page_by_light = 2131230997;
    public static final int mstr_action_bar_page_by_off = 2131230998;
    /**
     * At this point the values cross 2131231000. refresh_dark is 2131230999 and refresh_light on
     * the next line is 2131231000, still one apart.
     */
    public static final int mstr_action_bar_refresh_dark = 2131230999;
    public static final int mstr_action_bar_refresh_light = 2131231000;
    public static final int mstr_action_bar_remove_from_favorite_dark = 2131231001;
    public static final int mstr_action_bar_remove_from_favorite_light = 2131231002;
    public static final int mstr_action_bar_remove_from_subscription_dark = 2131231003;
    public static final int mstr_action_bar_remove_from_subscription_light = 2131231004;
    public static final int mstr_action_bar_set_color_blue = 2131231005;
    public static final int mstr_action_bar_set_color_green = 2131231006;
    public static final int mstr_action_bar_set_color_red = 2131231007;
    public static final int mstr_action_bar_set_color_yellow = 2131231008;
    public static final int mstr_action_bar_setting_dark = 2131231009;
    public static final int mstr_action_bar_setting_light = 2131231010;
    public static final int mstr_action_bar_share = 2131231011;
    public static final int mstr_action_bar_share_dark = 2131231012;
    public static final int mstr_action_bar_share_light = 2131231013;
    public static final int mstr_action_bar_share_off = 2131231014;
    public static final int mstr_action_bar_spinner_popup_background = 2131231015;
    public static final int mstr_actionbar_dark_shadow = 2131231016;
    public static final int mstr_add_to_library = 2131231017;
    /**
     * The annotation welcome names span 12 fields, 2131231018 to 2131231029. The page2_1 to
     * page2_4 names take four consecutive values, 2131231019 to 2131231022.
     */
    public static final int mstr_annotation_welcome_page1 = 2131231018;
    public static final int mstr_annotation_welcome_page2_1 = 2131231019;
    public static final int mstr_annotation_welcome_page2_2 = 2131231020;
    public static final int mstr_annotation_welcome_page2_3 = 2131231021;
    public static final int mstr_annotation_welcome_page2_4 = 2131231022;
    public static final int mstr_annotation_welcome_page3_checkbox = 2131231023;
    public static final int mstr_annotation_welcome_page3_checkbox_selected = 2131231024;
    public static final int mstr_annotation_welcome_page3_checkbox_unselected = 2131231025;
    public static final int mstr_annotation_welcome_page3_circle = 2131231026;
    public static final int mstr_annotation_welcome_page_arrow = 2131231027;
    public static final int mstr_annotation_welcome_page_highlighted = 2131231028;
    public static final int mstr_annotation_welcome_page_unhighlighted = 2131231029;
    public static final int mstr_arrow_light = 2131231030;
    public static final int mstr_authentication_button_background = 2131231031;
    public static final int mstr_back = 2131231032;
    public static final int mstr_back_highlighted = 2131231033;
    public static final int mstr_background_disabled = 2131231034;
    public static final int mstr_background_normal = 2131231035;
    public static final int mstr_background_with_shadow = 2131231036;
    /**
     * The mstr_barcode_ names span 16 fields, 2131231037 to 2131231052. Each _off name is declared
     * just before its _on name, so on equals off plus one for every such pair.
     */
    public static final int mstr_barcode_barcode_off_on = 2131231037;
    public static final int mstr_barcode_button_bkg = 2131231038;
    public static final int mstr_barcode_element_prompt_background = 2131231039;
    public static final int mstr_barcode_flashlight_off = 2131231040;
    public static final int mstr_barcode_flashlight_on = 2131231041;
    public static final int mstr_barcode_keyboard_off = 2131231042;
    public static final int mstr_barcode_keyboard_on = 2131231043;
    public static final int mstr_barcode_keypad_off = 2131231044;
    public static final int mstr_barcode_keypad_on = 2131231045;
    public static final int mstr_barcode_leftbutton_bkg = 2131231046;
    public static final int mstr_barcode_rightbutton_bkg = 2131231047;
    public static final int mstr_barcode_scan = 2131231048;
    public static final int mstr_barcode_scanned_list = 2131231049;
    public static final int mstr_barcode_scanned_list_delete = 2131231050;
    public static final int mstr_barcode_sound_off = 2131231051;
    public static final int mstr_barcode_sound_on = 2131231052;
    /**
     * The mstr_bcr_ names span 6 fields, 2131231053 to 2131231058, continuing directly after the
     * barcode group with no gap.
     */
    public static final int mstr_bcr_back_button = 2131231053;
    public static final int mstr_bcr_delete_button = 2131231054;
    public static final int mstr_bcr_highlight_button = 2131231055;
    public static final int mstr_bcr_toast_border = 2131231056;
    public static final int mstr_bcr_toolbar_highlight_button = 2131231057;
    public static final int mstr_bcr_torch_button = 2131231058;
    /**
     * The three mstr_btn_cab_done_ names take 2131231059 to 2131231061, declared in default,
     * focused, pressed order.
     */
    public static final int mstr_btn_cab_done_default_holo_light = 2131231059;
    public static final int mstr_btn_cab_done_focused_holo_light = 2131231060;
    public static final int mstr_btn_cab_done_pressed_holo_light = 2131231061;
    public static final int mstr_button_background = 2131231062;
    public static final int mstr_calendar_day_picker_pop_up_background = 2131231063;
    public static final int mstr_calendar_day_pop_up_cancel_background = 2131231064;
    public static final int mstr_calendar_day_pop_up_select_background = 2131231065;
    public static final int mstr_circle_shape = 2131231066;
    public static final int mstr_dashboard = 2131231067;
    public static final int mstr_delete = 2131231068;
    public static final int mstr_delete_highlighted = 2131231069;
    public static final int mstr_divider = 2131231070;
    public static final int mstr_document_preview = 2131231071;
    public static final int mstr_download_progress = 2131231072;
    /**
     * The mstr_dpc_ names span 5 fields, 2131231073 to 2131231077. The three policy button names
     * are adjacent, at 2131231074 to 2131231076.
     */
    public static final int mstr_dpc_android_phone_error_icon = 2131231073;
    public static final int mstr_dpc_android_phone_policy_correct_button = 2131231074;
    public static final int mstr_dpc_android_phone_policy_unchecked_button = 2131231075;
    public static final int mstr_dpc_android_phone_policy_wrong_button = 2131231076;
    public static final int mstr_dpc_android_processing_icon = 2131231077;
    public static final int mstr_drill_anywhere_expand = 2131231078;
    public static final int mstr_drill_down_up = 2131231079;
    public static final int mstr_drill_path_arrow = 2131231080;
    public static final int mstr_drill_template = 2131231081;
    public static final int mstr_drill_title_background_shadow = 2131231082;
    public static final int mstr_dynamic_element_list_divider = 2131231083;
    public static final int mstr_dynamic_list_divider = 2131231084;
    public static final int mstr_facebook = 2131231085;
    /**
     * The mstr_fb_ names span 5 fields, 2131231086 to 2131231090.
     */
    public static final int mstr_fb_document = 2131231086;
    public static final int mstr_fb_folder = 2131231087;
    public static final int mstr_fb_project = 2131231088;
    public static final int mstr_fb_report = 2131231089;
    public static final int mstr_fb_vi = 2131231090;
    public static final int mstr_filter_panel_check = 2131231091;
    public static final int mstr_gb_and_iw_shadow = 2131231092;
    public static final int mstr_geo_locating_shadow = 2131231093;
    public static final int mstr_gmap_disabled = 2131231094;
    public static final int mstr_graph = 2131231095;
    public static final int mstr_grid = 2131231096;
    public static final int mstr_grid_action_menu_horizontal_divider = 2131231097;
    public static final int mstr_grid_action_popover_shadow = 2131231098;
    public static final int mstr_grid_magnifier_round_corner_bkg = 2131231099;
    public static final int mstr_group_by_arrow = 2131231100;
    public static final int mstr_groupby_list_pressed = 2131231101;
    public static final int mstr_groupby_list_selector = 2131231102;
    public static final int mstr_groupby_list_unpressed = 2131231103;
    public static final int mstr_groupby_state_list = 2131231104;
    public static final int mstr_help = 2131231105;
    public static final int mstr_holo_button = 2131231106;
    public static final int mstr_home_subscription_divider = 2131231107;
    public static final int mstr_ic_ab_back_holo_light_am = 2131231108;
    public static final int mstr_ic_about = 2131231109;
    public static final int mstr_ic_action_refresh = 2131231110;
    public static final int mstr_ic_annotation_comment_selection_dot = 2131231111;
    public static final int mstr_ic_cab_done_holo_light = 2131231112;
    public static final int mstr_ic_gmap_missing = 2131231113;
    public static final int mstr_ic_setting_empty = 2131231114;
    public static final int mstr_ic_undobar_undo = 2131231115;
    public static final int mstr_icon = 2131231116;
    /**
     * The eight mstr_icon_ names after mstr_icon take 2131231117 to 2131231124. mstr_icon itself
     * sits just before them at 2131231116.
     */
    public static final int mstr_icon_age = 2131231117;
    public static final int mstr_icon_bars = 2131231118;
    public static final int mstr_icon_engaged = 2131231119;
    public static final int mstr_icon_girls = 2131231120;
    public static final int mstr_icon_guys = 2131231121;
    public static final int mstr_icon_inarel = 2131231122;
    public static final int mstr_icon_married = 2131231123;
    public static final int mstr_icon_single = 2131231124;
    public static final int mstr_info = 2131231125;
    public static final int mstr_info_dialog_rounded_corner = 2131231126;
    public static final int mstr_info_window_dialog_box_arrow = 2131231127;
    public static final int mstr_infobar = 2131231128;
    public static final int mstr_infobar_button_focused = 2131231129;
    public static final int mstr_infobar_button_pressed = 2131231130;
    public static final int mstr_infobar_divider = 2131231131;
    public static final int mstr_iw_and_tooltip_dropshadow = 2131231132;
    public static final int mstr_led_yellow_on_2x = 2131231133;
    public static final int mstr_list_dic_grid_background = 2131231134;
    public static final int mstr_list_dic_grid_background_pressed = 2131231135;
    public static final int mstr_list_selector = 2131231136;
    public static final int mstr_list_selector_focused = 2131231137;
    public static final int mstr_list_selector_highlight = 2131231138;
    public static final int mstr_list_selector_pressed = 2131231139;
    public static final int mstr_logo = 2131231140;
    /**
     * The mstr_map_android_ names span 12 fields, 2131231141 to 2131231152. The six
     * region_selection names within them take 2131231144 to 2131231150, with the
     * multi_markers_done_check_mark name at 2131231149 between multi_markers and rectangle.
     */
    public static final int mstr_map_android_button_background = 2131231141;
    public static final int mstr_map_android_metric_name_button = 2131231142;
    public static final int mstr_map_android_multi_marker_selection_icon = 2131231143;
    public static final int mstr_map_android_region_selection_circle = 2131231144;
    public static final int mstr_map_android_region_selection_delete = 2131231145;
    public static final int mstr_map_android_region_selection_freeform = 2131231146;
    public static final int mstr_map_android_region_selection_main_icon = 2131231147;
    public static final int mstr_map_android_region_selection_multi_markers = 2131231148;
    public static final int mstr_map_android_region_selection_multi_markers_done_check_mark = 2131231149;
    public static final int mstr_map_android_region_selection_rectangle = 2131231150;
    public static final int mstr_map_android_satellite_icon_with_background = 2131231151;
    public static final int mstr_map_android_standard_map_icon_with_background = 2131231152;
    public static final int mstr_metric_qualification_selector_edit_text_shape = 2131231153;
    /**
     * This name is used exactly as spelled, with value 2131231154. The correctly spelled
     * mstr_multimedia_ names follow it.
     */
    public static final int mstr_multimdia_progressbar_style = 2131231154;
    /**
     * The mstr_multimedia_ names span 19 fields, 2131231155 to 2131231173.
     */
    public static final int mstr_multimedia_audio = 2131231155;
    public static final int mstr_multimedia_cancel_icon = 2131231156;
    public static final int mstr_multimedia_doc = 2131231157;
    public static final int mstr_multimedia_download_icon = 2131231158;
    public static final int mstr_multimedia_ebook = 2131231159;
    public static final int mstr_multimedia_error_icon = 2131231160;
    public static final int mstr_multimedia_excel = 2131231161;
    public static final int mstr_multimedia_html = 2131231162;
    public static final int mstr_multimedia_image = 2131231163;
    public static final int mstr_multimedia_new_icon = 2131231164;
    public static final int mstr_multimedia_pdf = 2131231165;
    public static final int mstr_multimedia_ppt = 2131231166;
    public static final int mstr_multimedia_progress_background = 2131231167;
    public static final int mstr_multimedia_progress_primary = 2131231168;
    public static final int mstr_multimedia_progress_secondary = 2131231169;
    public static final int mstr_multimedia_tile_back_dark = 2131231170;
    public static final int mstr_multimedia_tile_back_light = 2131231171;
    public static final int mstr_multimedia_unknown_format = 2131231172;
    public static final int mstr_multimedia_video = 2131231173;
    public static final int mstr_notification_icon = 2131231174;
    public static final int mstr_oauth_button_background = 2131231175;
    public static final int mstr_offline_indicator_background = 2131231176;
    public static final int mstr_photo_uploader_add_photo = 2131231177;
    public static final int mstr_photo_uploader_button = 2131231178;
    public static final int mstr_photouploader_badge_shape = 2131231179;
    public static final int mstr_photouploader_round_corner = 2131231180;
    public static final int mstr_platform_notification = 2131231181;
    public static final int mstr_preview_bg = 2131231182;
    public static final int mstr_progress_bg = 2131231183;
    public static final int mstr_progress_bg_holo_light = 2131231184;
    public static final int mstr_progress_horizontal = 2131231185;
    public static final int mstr_progress_horizontal_holo_light = 2131231186;
    public static final int mstr_progress_indeterminate_horizontal_holo_light = 2131231187;
    public static final int mstr_progress_primary = 2131231188;
    public static final int mstr_progress_primary_holo = 2131231189;
    public static final int mstr_progress_secondary = 2131231190;
    public static final int mstr_progress_secondary_holo = 2131231191;
    public static final int mstr_progressbar_bg_circular = 2131231192;
    /**
     * mstr_progressbar_indeterminate_holo1 to holo8 take 2131231193 to 2131231200. The digit in
     * each name is one greater than in the name above, and so is the value, but only while all
     * eight stay together in this order.
     */
    public static final int mstr_progressbar_indeterminate_holo1 = 2131231193;
    public static final int mstr_progressbar_indeterminate_holo2 = 2131231194;
    public static final int mstr_progressbar_indeterminate_holo3 = 2131231195;
    public static final int mstr_progressbar_indeterminate_holo4 = 2131231196;
    public static final int mstr_progressbar_indeterminate_holo5 = 2131231197;
    public static final int mstr_progressbar_indeterminate_holo6 = 2131231198;
    public static final int mstr_progressbar_indeterminate_holo7 = 2131231199;
    public static final int mstr_progressbar_indeterminate_holo8 = 2131231200;
    public static final int mstr_prompt_arrow = 2131231201;
    public static final int mstr_prompt_delete = 2131231202;
    public static final int mstr_prompt_error = 2131231203;
    /**
     * The three mstr_request_status_ names take 2131231204 to 2131231206, in error, pending,
     * success order.
     */
    public static final int mstr_request_status_error = 2131231204;
    public static final int mstr_request_status_pending = 2131231205;
    public static final int mstr_request_status_success = 2131231206;
    public static final int mstr_search_box_fragment_cursor = 2131231207;
    public static final int mstr_search_box_rounded_conrner = 2131231208;
    /**
     * The mstr_selector_ names span 10 fields, 2131231209 to 2131231218.
     */
    public static final int mstr_selector_add_search = 2131231209;
    public static final int mstr_selector_back = 2131231210;
    public static final int mstr_selector_cancel = 2131231211;
    public static final int mstr_selector_done = 2131231212;
    public static final int mstr_selector_input_control_list_spinner_item = 2131231213;
    public static final int mstr_selector_list_dic_grid_background = 2131231214;
    public static final int mstr_selector_radiobutton_unselected = 2131231215;
    public static final int mstr_selector_search = 2131231216;
    public static final int mstr_selector_search_history = 2131231217;
    public static final int mstr_selector_trash = 2131231218;
    public static final int mstr_setting_spinner_holo_light = 2131231219;
    public static final int mstr_settings = 2131231220;
    public static final int mstr_shared_library = 2131231221;
    public static final int mstr_slider_handle_normal = 2131231222;
    public static final int mstr_slider_handle_pressed = 2131231223;
    public static final int mstr_slider_info = 2131231224;
    public static final int mstr_slider_selected_range_grab = 2131231225;
    /**
     * The four mstr_spinner_ab_ names take 2131231226 to 2131231229, in default, disabled,
     * focused, pressed order.
     */
    public static final int mstr_spinner_ab_default_holo_light = 2131231226;
    public static final int mstr_spinner_ab_disabled_holo_light = 2131231227;
    public static final int mstr_spinner_ab_focused_holo_light = 2131231228;
    public static final int mstr_spinner_ab_pressed_holo_light = 2131231229;
    public static final int mstr_splash = 2131231230;
    public static final int mstr_splash_background_gradient = 2131231231;
    public static final int mstr_splash_tile = 2131231232;
    public static final int mstr_splash_tile_repeat = 2131231233;
    public static final int mstr_stepper_view_btn_bkg = 2131231234;
    public static final int mstr_subscriptions = 2131231235;
    public static final int mstr_text_bottom_left_right_border = 2131231236;
    public static final int mstr_torch_off = 2131231237;
    public static final int mstr_torch_on = 2131231238;
    public static final int mstr_transpending_title_pressed = 2131231239;
    public static final int mstr_transpending_title_selector = 2131231240;
    public static final int mstr_transpending_title_unpressed = 2131231241;
    /**
     * The mstr_txn_ names span 11 fields, 2131231242 to 2131231252.
     */
    public static final int mstr_txn_editable_indicator = 2131231242;
    public static final int mstr_txn_icon_signature = 2131231243;
    public static final int mstr_txn_input_validation = 2131231244;
    public static final int mstr_txn_prompt_stepper_left_minor = 2131231245;
    public static final int mstr_txn_prompt_stepper_right_plus = 2131231246;
    public static final int mstr_txn_required_validation = 2131231247;
    public static final int mstr_txn_text_area_ellipsis_icon = 2131231248;
    public static final int mstr_txn_text_area_empty_icon = 2131231249;
    public static final int mstr_txn_toggle_image_error = 2131231250;
    public static final int mstr_txn_toggle_image_unset = 2131231251;
    public static final int mstr_txn_unselected_star = 2131231252;
    public static final int mstr_undobar_button = 2131231253;
    public static final int mstr_usher_logo = 2131231254;
    public static final int mstr_wisdom_default_place_picture = 2131231255;
    public static final int mstr_yelp_logo = 2131231256;
    /**
     * The last mstr_ field is 2131231256, so this field is 2131231257 and the remaining fields
     * continue the run.
     */
    public static final int mtrl_snackbar_background = 2131231257;
    public static final int mtrl_tabs_default_indicator = 2131231258;
    public static final int navigation_empty_icon = 2131231259;
    public static final int new_indicator_background = 2131231260;
    public static final int no_connection = 2131231261;
    public static final int no_notification = 2131231262;
    public static final int no_search_result = 2131231263;
    /**
     * The notification_ names span 13 fields, 2131231264 to 2131231276.
     * notify_panel_notification_icon_bg, the next field, is a different prefix and takes
     * 2131231277.
     */
    public static final int notification_action_background = 2131231264;
    public static final int notification_bg = 2131231265;
    public static final int notification_bg_low = 2131231266;
    public static final int notification_bg_low_normal = 2131231267;
    public static final int notification_bg_low_pressed = 2131231268;
    public static final int notification_bg_normal = 2131231269;
    public static final int notification_bg_normal_pressed = 2131231270;
    public static final int notification_confirm_button = 2131231271;
    public static final int notification_confirm_progress = 2131231272;
    public static final int notification_icon_background = 2131231273;
    public static final int notification_template_icon_bg = 2131231274;
    public static final int notification_template_icon_low_bg = 2131231275;
    public static final int notification_tile_bg = 2131231276;
    public static final int notify_panel_notification_icon_bg = 2131231277;
    public static final int onboarding_background = 2131231278;
    public static final int onboarding_dialogfragment_first_time_users = 2131231279;
    public static final int pdf_grid_extend_image = 2131231280;
    public static final int pdf_grid_scale_image = 2131231281;
    public static final int pdf_share_existing_or_download = 2131231282;
    public static final int place_holder_round_shape = 2131231283;
    public static final int place_holder_shape = 2131231284;
    public static final int profile_transparent_background = 2131231285;
    public static final int quick_search_recent_keywords_background = 2131231286;
    /**
     * radio_checked and radio_unchecked are adjacent, at 2131231287 and 2131231288.
     */
    public static final int radio_checked = 2131231287;
    public static final int radio_unchecked = 2131231288;
    public static final int recent_keywords_item_bg = 2131231289;
    public static final int recent_keywords_item_bg_normal = 2131231290;
    public static final int recent_keywords_item_bg_pressed = 2131231291;
    /**
     * The four recommendation names take 2131231292 to 2131231295. The singular
     * recommendation_top_style comes first because it is declared first.
     */
    public static final int recommendation_top_style = 2131231292;
    public static final int recommendations_bottom_style = 2131231293;
    public static final int recommendations_corner_edges = 2131231294;
    public static final int recommendations_style = 2131231295;
    public static final int red_circle_shape = 2131231296;
    public static final int rsd_default_cover = 2131231297;
    public static final int segmented_button_styles = 2131231298;
    public static final int server_error = 2131231299;
    public static final int server_preview_connected_icon_back = 2131231300;
    public static final int shadow_for_all_images_on_recommendations = 2131231301;
    public static final int shadow_for_imagelayout = 2131231302;
    public static final int shadow_for_info_dialog = 2131231303;
    public static final int shadow_under_section1_info_window = 2131231304;
    public static final int share_item_ripple_effect = 2131231305;
    public static final int simple_feedback_background = 2131231306;
    public static final int square_circular_bg_for_certified_icon = 2131231307;
    public static final int style_recommendation_separator = 2131231308;
    /**
     * tablet_onboard_pic1 to pic3 take 2131231309 to 2131231311, three consecutive values for as
     * long as they stay adjacent.
     */
    public static final int tablet_onboard_pic1 = 2131231309;
    public static final int tablet_onboard_pic2 = 2131231310;
    public static final int tablet_onboard_pic3 = 2131231311;
    public static final int textview_ripple_effect_white_background = 2131231312;
    public static final int toc_popup_background = 2131231313;
    public static final int tooltip_frame_dark = 2131231314;
    public static final int tooltip_frame_light = 2131231315;
    public static final int top_shadow_bg = 2131231316;
    public static final int underline_as_bg = 2131231317;
    public static final int updated_indricator_background = 2131231318;
    public static final int user_search_background = 2131231319;
    /**
     * Last value of the run: 2131230726 + 594 = 2131231320, with 594 fields before it. An int can
     * hold up to 2147483647, which leaves 16252327 further values that could be appended below
     * this line without overflowing.
     */
    public static final int white_circular_background_certified_icon = 2131231320;
}
