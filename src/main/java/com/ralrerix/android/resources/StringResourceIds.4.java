package com.ralrerix.android.resources;

import com.ralrerix.android.R;

/*
 * Static integer identifiers of string resources. Fields declared without a
 * value here are assigned elsewhere in the class.
 */
public final class StringResourceIds {

	/**
	 * Java requires this field, and every other one here without an initializer, to be assigned
	 * exactly once in a static initializer. Because its value is not a constant expression, other
	 * classes read it at runtime rather than copying the number into their own code.
	 */
	final static public int PDF_PAPER_LETTER;
	
	final static public int PDF_PAPER_B4;
	
	final static public int PDF_PAPER_B5;
	
	final static public int PDF_PAPER_LEDGER;
	
	final static public int PDF_PAPER_LEGAL;
	
	final static public int PDF_PAPER_EXECUTIVE;
	
	final static public int PDF_PAPER_FOLIO;
	
	final static public int PDF_PAPER_STATEMENT;
	
	/**
	 * This and the other fields set from R.string take their values from the generated resource
	 * class, so they follow it whenever the build renumbers resources.
	 */
	final static public int PDF_PAPER_SIZE_TITLE = R.string.pdf_export_page_size_title;
	
	final static public int PDF_SHARE_EXISTING_FILE = R.string.pdf_share_existing_file;
	
	final static public int PENDING;
	
	final static public int PENDING_TRANSACTION_SUCCESS;
	
	final static public int PERMISSION_CAMERA;
	
	final static public int PERMISSION_LOCATION;
	
	final static public int PERMISSION_X_DENY;
	
	final static public int PERMISSION_STORAGE;
	
	final static public int PHONE_NUMBER_DIGITS;
	
	final static public int PHONE_NUMBER_INVALID_CHARACTERS;
	
	final static public int PHOTO_UPLOAD_LIMIT_X;
	
	final static public int PHOTO_UPLOADER_ATTRIBUTE_ERROR;
	
	final static public int PICK_YOUR_OWN;
	
	final static public int PINCH_ZOOM_FACTOR;
	
	final static public int PLEASE_SELECT;
	
	final static public int PLEASE_SELECT_AN_ONLY_DOSSIER = R.string.please_select_an_only_dossier;
	
	final static public int PLEASE_SELECT_DOSSIER = R.string.please_select_dossier;
	
	final static public int PLEASE_SELECT_ELEMENTS_YOU_WANT_TO_RESTORE = R.string.please_select_elements_you_want_to_restore;
	
	final static public int PLEASE_ZOOM_IN;
	
	final static public int PLUS;
	
	final static public int PORT;
	
	final static public int PORTRAIT = R.string.portrait;
	
	final static public int POST = R.string.post;
	
	final static public int PROCEED_BUTTON;
	
	final static public int PROCESSING;
	
	final static public int PROJECT;
	
	final static public int PROJECT_ID;
	
	final static public int PROJECTS = R.string.projects;
	
	final static public int PROJECT_AUTHENTICATION;
	
	final static public int PROJECT_NOT_FOUND_FOR_X;
	
	final static public int PROJECT_CREDENTIALS = R.string.project_credentials_title;
	
	final static public int PROJECT_DEFAULT_HEADER = R.string.project_default_default_header;
	
	final static public int PROJECT_DEFAULT_USERNAME = R.string.project_default_default_username;
	
	final static public int PROJECT_DEFAULT_USERNAME_DEFAULT = R.string.project_default_default_username_default;
	
	final static public int PROJECT_DEFAULT_PASSWORD = R.string.project_default_default_password;
	
	final static public int PROJECT_DEFAULT_PASSWORD_DEFAULT = R.string.project_default_default_password_default;
	
	final static public int PROJECT_DEFAULT_FOOTER_VALUE = R.string.project_default_default_footer_value;
	
	final static public int PROJECT_DEFAULT_CANCEL_BUTTON_TITLE = R.string.project_default_default_cancel_button_title;
	
	final static public int PROJECT_DEFAULT_LOGIN_BUTTON_TITLE = R.string.project_default_default_login_button_title;
	
	final static public int PROJECT_LDAP_PRIVILEGE_ERROR;
	
	final static public int PROJECT_SEARCH_DISABLED;
	
	final static public int PROMPT_BETWEEN_VALUES;
	
	final static public int PROMPT_LENGTH_BETWEEN_VALUES = R.string.prompt_length_between_values;
	
	final static public int PROMPT_LENGTH_NO_LESS_THAN_VALUE = R.string.prompt_length_no_less_than_value;
	
	final static public int PROMPT_LENGTH_NO_MORE_THAN_VALUE = R.string.prompt_length_no_more_than_value;
	
	final static public int PROMPT_NO_LESS_THAN_VALUE;
	
	final static public int PROMPT_NO_MORE_THAN_VALUE;
	
	final static public int PROMPTS;
	
	final static public int PROMPT_GLOBAL_ERROR_MESSAGE;
	
	final static public int PROMPT_REQUIRE_DATA_TYPE= R.string.prompt_require_data_type;
	
	final static public int QTD;
	
	final static public int QUALIFICATION_INVALID;
	
	final static public int QUARTERS;
	
	final static public int RANGE_SLIDER_TEXT;
	
	final static public int RANK;
	
	final static public int RECALCULATE_DEFAULT;
	
	final static public int RECENTLY_SEARCHED = R.string.recently_searched;
	
	final static public int RECONFIG_APP_CONFIRM;
	
	final static public int RECONFIG_APP_TO_SERVER_X_CONFIRM;
	
	final static public int RECONNECTING = R.string.reconnecting;
	
	final static public int RED = R.string.red;
	
	final static public int REDO_SEARCH;
	
	final static public int REFRESH;
	
	final static public int REFRESH_ALL_CAPITAL = R.string.refresh_all_capital;
	
	final static public int REACH_LIMIT;	
	
	final static public int REMAIN_SIZE;
	
	final static public int REMAIN_PERCENT = R.string.remain_percent;
	
	final static public int REMEMBER_ME = R.string.remember_me;
	
	final static public int REMOVE_SPECIAL_CHAR = R.string.remove_special_char;
	
	final static public int REMOVE_FROM_FAVORITES;
	
	final static public int REMOVE_FROM_GROUP;
	
	final static public int RENAME_DOSSIER_SUCCESS = R.string.rename_dossier_success;
	
	final static public int RENAME_DOSSIER_FAILED;
	
	final static public int RENAME_DOSSIER_FAILED_ERROR_1;
	
	final static public int RENAME_DOSSIER_FAILED_ERROR_2;
	
	final static public int RENAME_FAILED = R.string.rename_failed;
	
	final static public int REPLACE = R.string.replace;
	
	final static public int REQUIRED;
	
	final static public int REQUIRED_BELOW = R.string.required_below;
	
	final static public int REPORT_A_PROBLEM = R.string.report_a_problem;
	
	final static public int REPROMPT = R.string.reprompt;
	
	final static public int REQUEST_FOR_USE_MOBILE_PRIVILEGE;
	
	final static public int REQUEST_FOR_RUN_MOBILE_PRIVILEGE = R.string.request_for_run_mobile_privilege;
	
	final static public int REQUEST_FOR_RUN_RSD_PRIVILEGE;
	
	final static public int REQUEST_FOR_RUN_DOSSIER_PRIVILEGE;
	
	final static public int REQUEST_PRIVILEGE_MAIL_SUBJECT;
	
	final static public int REQUIRED_PARAMETER_MISSING = R.string.required_parameter_missing;
	
	final static public int RESET_CAPITAL = R.string.reset_capital;
	
	final static public int RESET_TUTORIALS_SETTINGS = R.string.reset_tutorials_settings;
	
	final static public int RESTORE_CONFIGURATION_AND_TRY_LATER;
	
	final static public int REPORTS;
	
	final static public int RESULTS_LOWERCASE = R.string.results_lowercase;
	
	final static public int RETRIEVING_CERTIFICATE;
	
	final static public int RETRIEVING_DATA = R.string.retrieving_data;
	
	final static public int RETRY;
	
	final static public int RSD_SCREENSHOT_SHARING_FAILED;
	
	final static public int RSD_SCREENSHOT_SHARING_UNSUPPORTED;
	
	final static public int RSD_ANNOTATION_FAILED;
	
	final static public int RSD_ANNOTATION_UNSUPPORTED;
	
	final static public int RECENTS_CATEGORY_TITLE;
	
	final static public int RECOMMENDATIONS_NOT_SUPPORTED;
	
	final static public int RECOMMENDATIONS_OFFLINE_MESSAGE;
	
	final static public int RECONCILE;
	
	final static public int SAML_LOGIN = R.string.SAML_Login;
	
	final static public int SAVE_PHOTO_DENIED_MSG;
	
	final static public int SCALE_TO_PAGE_WIDTH;
	
	final static public int SCAN_AGAIN_IN_CAPITAL;	
	
	final static public int SEARCH;
	
	final static public int SEARCHING = R.string.searching;
	
	final static public int SEARCH_BOX_SELECTOR_NOT_SUPPORT;
	
	final static public int SEARCH_USERS_TITLE = R.string.search_users_title;
	
	final static public int SEARCH_USERS_DETAIL = R.string.search_users_detail;
	
	final static public int SEARCH_ENGINE_NOT_STARTED;
	
	/**
	 * Fields are only roughly alphabetical, and this one sits among the SEARCH entries, so search
	 * by name rather than by position.
	 */
	final static public int THIS_FIELD_IS_REQUIRED;
	
	final static public int SEARCH_NO_MATCH;
	
	final static public int SECOND_AGO;
	
	final static public int SECURITY_SETTING = R.string.security_setting;
	
	final static public int SEE_ALL_RECOMMENDATIONS = R.string.see_all_recommendations;
	
	final static public int SELECT = R.string.select;
	
	final static public int SELECTED_NUMBER;
	
	final static public int SELECTED = R.string.selected;
	
	final static public int SELECT_ALL_IN_CAPITAL = R.string.select_all_in_capital;	
	
	final static public int SELECTOR_CALENDAR_FROM = R.string.selector_calendar_from;
	
	final static public int SELECTOR_CALENDAR_TO = R.string.selector_calendar_to;
	
	final static public int SELECTED_NUM_IN_GROUP;
	
	final static public int SELECT_A_PROJECT_TO_VIEW_CONTENTS = R.string.select_a_project_to_view_contents;
	
	final static public int SELECT_A_START_DATE;
	
	final static public int SELECT_AN_END_DATE;
	
	final static public int SELECT_DATE;
	
	final static public int SELECT_GROUP = R.string.select_group;
	
	final static public int SELECT_MORE_ELEMENTS;
	
	final static public int SELECT_ONE_ELEMENT;
	
	final static public int SELECT_SOME_AT_LEAST;
	
	final static public int SELECT_SOME_MORE;
	
	final static public int SEND_CAPITAL;
	
	final static public int SEND_EMAIL;
	
	final static public int SHARE_EXISTING_PDF = R.string.share_existing_pdf;
	
	final static public int SEND_REQUEST_CAPITAL;
	
	final static public int SEND_TO = R.string.send_to;
	
	final static public int SERVER = R.string.server;
	
	final static public int SERVER_ALIAS_SAME;
	
	final static public int SERVER_EXISTED;
	
	final static public int SERVER_CREDENTIALS = R.string.server_credentials_title;
	
	final static public int SERVER_INFO_FORMAT_INCORRECT;
	
	final static public int SERVER_NAME;
	
	/**
	 * These four are blank finals assigned in the static initializer, while their PROJECT_DEFAULT
	 * counterparts above are set from R.string in place.
	 */
	final static public int SERVER_DEFAULT_USERNAME;
	
	final static public int SERVER_DEFAULT_USERNAME_DEFAULT;
	
	final static public int SERVER_DEFAULT_PASSWORD;
	
	final static public int SERVER_DEFAULT_PASSWORD_DEFAULT;
	
	final static public int SERVER_DEFAULT_HEADER = R.string.server_default_default_header;
	
	/**
	 * This and every other field holding an integer literal is a compile-time constant. The
	 * compiler copies the number into each class that reads it, so a change here reaches those
	 * classes only after they are recompiled. The literal also stays fixed if the generated
	 * resource table is renumbered, unlike the R.string fields beside it.
	 */
	final static public int SERVER_DEFAULT_FOOTER_VALUE = 2131690541;
	
	final static public int SERVER_DEFAULT_CANCEL_BUTTON_TITLE = 2131690540;
	
	final static public int SERVER_DEFAULT_LOGIN_BUTTON_TITLE = 2131690543;
	
	final static public int SERVER_AUTHENTICATION;
	
	final static public int SWITCH_TO_ANOTHER_SERVER;
	
	final static public int SERVER_ERROR;
	
	final static public int SERVER_ERROR_EMAIL_CONTENT;
	
	final static public int SERVER_CERTIFICATE_ERROR_EMAIL_CONTENT;
	
	final static public int SERVER_ERROR_INFO = R.string.server_error_info;
	
	final static public int SERVER_ERROR_OCCURRED;
	
	final static public int SERVER_ERROR_MESSAGE = R.string.server_error_message;
	
	final static public int SERVER_ERROR_BUSY;
	
	final static public int SERVER_ERROR_TITLE;
	
	final static public int SERVER_NOT_AVAILABLE = R.string.server_not_available;
	
	final static public int SERVER_NOT_CONNECTED_MESSAGE;
	
	final static public int SERVER_TRUST_ERROR;
	
	final static public int SERVER_TRUST_ERROR_LONG;
	
	final static public int TOO_MANY_FAILED_ATTEMPTS = R.string.too_many_failed_attempts;
	
	final static public int SESSION_TIME_OUT_AND_LOG_IN;
	
	final static public int SETTINGS;
	
	final static public int SETTINGS_EMPTY_TEXT;
	
	final static public int SET_AS_DEFAULT = 2131690565;
	
	final static public int SHARE;
	
	final static public int SHARE_BODY;
	
	final static public int SHARE_BOOKMARK_EMAIL_CONTENT_WITH_ONE_BOOKMARK;
	
	final static public int SHARE_BOOKMARK_EMAIL_CONTENT_WITH_MULTIPLE_BOOKMARKS;
	
	final static public int SHARE_DOCUMENT;
	
	final static public int SHARE_DOSSIER;
	
	final static public int SHARE_DOSSIER_TOOLTIP_INFO;
	
	final static public int SHARE_LINK = 2131690581;
	
	final static public int SHARE_TO = R.string.share_to;
	
	final static public int SHARE_VIA;
	
	final static public int SORT_AND_FILTER;
	
	final static public int SHARE_WITH;
	
	final static public int SHARE_OLD = R.string.share_old;
	
	final static public int SHARE_PDF = R.string.share_pdf;
	
	final static public int SHARED_BY = R.string.shared_by;
	
	final static public int SHARED_WITH_ME_CAPITAL;
	
	final static public int SHOW_ALL = R.string.show_all;
	
	final static public int SIGN_IN_TO_SERVER = R.string.sign_in_to_server;
	
	final static public int SIGN_IN_WITH_BADGE = R.string.sign_in_with_badge;
	
	final static public int SOCIAL_NUMBER_INVALID;
	
	final static public int SOCIAL_NUMBER_DIGITS;
	
	final static public int SOME_MORE_TO_GO;
	
	final static public int SORRY_NO_RESULT_FOR = R.string.sorry_no_result_for;
	
	final static public int SORT_BY_NEWEST;
	
	final static public int SORT_BY_OLDEST;
	
	final static public int SORT_BY = R.string.sort_by;
	
	final static public int SORT_LOWERCASE = R.string.sort_lowercase;
	
	final static public int SPLASH_COPYRIGHT;
	
	final static public int SPLASH_LEGAL = R.string.splash_legal;
	
	final static public int SSO_FORM_AUTHENTICATION_ERROR;
	
	final static public int STANDARD;
	
	final static public int START_ANNOTATION_BELOW_OR_TAP_TO_ADD_COMMENT;
	
	final static public int START_TIME = 2131690604;
	
	final static public int START_TO_SUBMIT_TRANSACTIONS;
	
	final static public int STATUS;
	
	final static public int STAY_LOGGED_IN = 2131690607;
	
	final static public int STORE_FOLDERS_WHEN_OFFLINE = 2131690608;
	
	final static public int SUBMIT_CONFIRMATION;
	
	final static public int SUBMIT_DEFAULT;
	
	final static public int SUBSCRIPTION;
	
	final static public int SUBSCRIPTION_REFRESH_MESSAGE;
	
	final static public int SUBSCRIPTION_TITLE;
	
	final static public int SUCCEED_TO_SUBMIT_X_TRANSACTIONS;
	
	final static public int SUCCESS;
	
	final static public int SWITCH_MODE = 2131690616;
	
	final static public int SWITCH_SERVER_MESSAGE;
	
	final static public int SWITCH_USER = 2131690619;
	
	final static public int SYSTEM_DOWNLOAD_TITLE = 2131690620;
	
	final static public int TABLE_OF_CONTENT = 2131690621;
	
	final static public int TAKE_PHOTO;
	
	final static public int TAKING_PHOTO_DISABLED_MSG;
	
	final static public int TAP_AND_HOLD_TO_ADD_COMMENT_MSG;
	
	final static public int TAP_TO_EXPORT_AGAIN = 2131690625;
	
	final static public int TAP_TO_LOCATE = 2131690626;
	
	final static public int TAP_TO_LOCATE_CURRENT;
	
	final static public int TAP_TO_REFRESH;
	
	final static public int TAP_TO_RETRY;
	
	final static public int TASK = 2131690630;
	
	/**
	 * The numbered fields _1 to _4 below hold 2131690632 to 2131690635, each one more than the
	 * last. That spacing exists only because each literal is written out, so a new member of the
	 * series needs its own explicit value.
	 */
	final static public int TERMS_NO_SEPARATE_AGREEMENT = 2131690631;
	
	final static public int TERMS_NO_SEPARATE_AGREEMENT_1 = 2131690632;
	
	final static public int TERMS_NO_SEPARATE_AGREEMENT_2 = 2131690633;
	
	final static public int TERMS_NO_SEPARATE_AGREEMENT_3 = 2131690634;
	
	final static public int TERMS_NO_SEPARATE_AGREEMENT_4 = 2131690635;
	
	final static public int TERMS_SEPARATE_AGREEMENT = 2131690636;
	
	final static public int TESTING_CONNECTION;
	
	final static public int TEXT_INPUT_HINT = 2131690638;
	
	/**
	 * Declaration order has no effect on values. These two literals are 2131690640 and then
	 * 2131690639, and each field keeps its own number wherever it is moved.
	 */
	final static public int THE_IAMGE_MAP_FILE_CANNOT_BE_READ = 2131690640;
	
	final static public int THERE_IS_NOT_ENOUGH_DATA_TO_PLOT_THE_GRAPH = 2131690639;
	
	final static public int THE_MAX_NUM_IS;
	
	final static public int THE_MIN_NUM_IS;
	
	final static public int THE_URL_IS_INVALID;
	
	final static public int THIRD_PARTY_SOFTWARE = 2131690644;
	
	final static public int THIRD_PARTY_SOFTWARE_1 = 2131690645;
	
	final static public int THIS_FIELD_CONTAINS_INVALID_CHARACTERS;
	
	final static public int TIMEOUT_DOWNLOAD_FILE;
	
	final static public int TIMESTAMP_NOW = 2131690649;
	
	final static public int TIME_SERIES_TEMPLATE_VALIDATION = 2131690650;
	
	final static public int TITLE_CAMERA_FRAMEWORK_BUG;
	
	final static public int TITLE_EMPTY = 2131690652;
	
	final static public int TITLE_GMAP_INSTALL_UPDATE;
	
	final static public int TITLE_LOCATION_SERVICES;
	
	final static public int TITLE_LOCATION_SERVICE_DISABLED;
	
	final static public int TODAY;
	
	final static public int TODAY_TIMESTAMP;
	
	final static public int TOP;
	
	final static public int TOTAL_N_MESSAGES;
	
	/**
	 * Like the TERMS series, _1 to _3 run 2131690662 to 2131690664 directly after the base
	 * 2131690661. Each value is fixed by its own literal rather than derived from the base.
	 */
	final static public int TRADEMARK_INFORMATION = 2131690661;
	
	final static public int TRADEMARK_INFORMATION_1 = 2131690662;
	
	final static public int TRADEMARK_INFORMATION_2 = 2131690663;
	
	final static public int TRADEMARK_INFORMATION_3 = 2131690664;
	
	final static public int TRANSACTIONS_QUEUE = 2131690665;
	
	final static public int TRANSACTION_NO_PRIVILEGE_DIALOG_CONTENT;
	
	final static public int TRANSACTION_NO_PRIVILEGE_DIALOG_CONTENT_ERROR_MESSAGE_CONTENT;
	
	final static public int TRANSACTION_NO_PRIVILEGE_DIALOG_CONTENT_SERVER_NAME;
	
	final static public int TRANSACTION_NO_PRIVILEGE_DIALOG_SEND_EMAIL = 2131690669;
	
	final static public int TRANSACTION_NO_PRIVILEGE_DIALOG_TITLE;
	
	final static public int TRANSACTION_SUBMIT_RESULT;
	
	final static public int TRANSACTION_SUBMIT_SUCCESS;
	
	final static public int TRUSTED;
	
	final static public int TRUSTED_LOGIN = 2131690674;
	
	final static public int TRY_AGAIN;
	
	final static public int TRY_AGAIN_CAPITAL;
	
	final static public int TUTORIALS_BOOKMARKS_DESCRIPTION;
	
	final static public int TUTORIALS_DISMISS = 2131690678;
	
	final static public int TUTORIALS_DOSSIER_DESCRIPTION_1;
	
	final static public int TUTORIALS_DOSSIER_DESCRIPTION_2;
	
	final static public int TUTORIALS_DOSSIER_DESCRIPTION_3;
	
	final static public int TUTORIALS_DOSSIER_TITLE_1;
	
	final static public int TUTORIALS_DOSSIER_TITLE_2;
	
	final static public int TUTORIALS_DOSSIER_TITLE_3;
	
	/**
	 * This group mixes literal values with blank finals such as TUTORIALS_LIBRARY_DISMISS, so some
	 * entries are inlined into callers and others are read at runtime. Check which kind a field is
	 * before relying on recompilation to pick up a change.
	 */
	final static public int TUTORIALS_LIBRARY_DESCRIPTION = 2131690685;
	
	final static public int TUTORIALS_LIBRARY_DISMISS;
	
	final static public int TUTORIALS_LIBRARY_TITLE = 2131690687;
	
	final static public int TUTORIALS_NOTIFICATION_DESCRIPTION = 2131690688;
	
	final static public int TUTORIALS_NOTIFICATION_TITLE = 2131690689;
	
	final static public int TUTORIALS_OPTIONS_DESCRIPTION = 2131690690;
	
	final static public int TUTORIALS_OPTIONS_TITLE = 2131690691;
	
	final static public int TUTORIALS_SEARCH_DESCRIPTION = 2131690692;
	
	final static public int TUTORIALS_SEARCH_TITLE = 2131690693;
	
	final static public int TUTORIALS_SKIP;
	
	final static public int TUTORIALS_SORT_DESCRIPTION = 2131690695;
	
	final static public int TUTORIALS_SORT_TITLE = 2131690696;
	
	final static public int TUTORIALS_SWITCHVIEW_DESCRIPTION = 2131690697;
	
	final static public int TUTORIALS_SWITCHVIEW_TITLE = 2131690698;
	
	final static public int TYPE;
	
	final static public int UNABLE_TO_OPEN_A_DOSSIER;
	
	final static public int UNABLE_TO_RESOLVE_ADDRESS = 2131690701;
	
	final static public int UNAUTHORIZED_MESSAGE;
	
	final static public int UNAUTHORIZED_TITLE;
	
	final static public int UNDO = 2131690704;
	
	final static public int UNFAVORITE_FAILED;
}
