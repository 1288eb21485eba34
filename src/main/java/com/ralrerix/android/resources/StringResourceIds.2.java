package com.ralrerix.android.resources;

// String resource identifier constants for dossiers, downloads, PDF export, errors and related messages.
public final class StringResourceIds {
    /**
     * Each assigned value is a packed Android resource id. For example, 2131689769 is 0x7F0F0129:
     * 0x7F is the application package byte, 0x0F is the resource type byte and 0x0129 is the entry
     * index. Every assigned value in this class shares the 0x7F0F prefix, so they are all entries
     * of one resource type.
     */
    public static final int DOSSIER_CATEGORY_DEFAULT = 2131689769;
    public static final int DOSSIER_CHAPTER_IN;
    public static final int DOSSIER_CLEAR_DATA_WARNING;
    /**
     * Values rise by one per declared name. This is 2131689772, three past
     * DOSSIER_CATEGORY_DEFAULT, because two names sit between them.
     */
    public static final int DOSSIER_DELETED_ERROR_MESSAGE = 2131689772;
    public static final int DOSSIER_DELETE_SELECTED_DOSSIERS_QUESTION = 2131689773;
    public static final int DOSSIER_DELETE_SELECTED_DOWNLOADED_QUESTION;
    public static final int DOSSIER_DELETE_SELECTED_FILE;
    public static final int DOSSIER_DELETE_SELECTED_FILES_QUESTION;
    public static final int DOSSIER_DELETE_SELECTED_RSD_QUESTION = 2131689777;
    public static final int DOSSIER_FOLDERS = 2131689778;
    /**
     * The numbering has gaps. 2131689779 falls between DOSSIER_FOLDERS and this constant and has
     * no name here. A missing id therefore cannot be worked out by counting declarations from a
     * known one.
     */
    public static final int DOSSIER_LIBRARY_NONE_DETAIL = 2131689780;
    public static final int DOSSIER_LIBRARY_NONE_INFO1 = 2131689781;
    public static final int DOSSIER_LIBRARY_NONE_INFO2 = 2131689782;
    public static final int DOSSIER_LIBRARY_NONE_INFO3 = 2131689783;
    public static final int DOSSIER_LIBRARY_NONE_TITLE;
    public static final int DOSSIER_LOADING_DOWNLOAD;
    public static final int DOSSIER_LOADING_EXECUTE;
    public static final int DOSSIER_LOADING_PREPARING;
    public static final int DOSSIER_LOADING_RENDER;
    /**
     * This is a second gap. DOSSIER_LIBRARY_NONE_INFO3 is 2131689783 and five names follow it,
     * which would give 2131689789, but this value is 2131689790. From here to the end of the class
     * the one-per-name step holds again.
     */
    public static final int DOSSIER_LOGGING_EMPTY = 2131689790;
    public static final int DOSSIER_LOG_CLEAR_WARNING;
    public static final int DOSSIER_LOG_EMAIL_NEW_TITLE;
    public static final int DOSSIER_LOG_EMAIL_TITLE = 2131689793;
    public static final int DOSSIER_LOG_EMAIL_TOAST;
    public static final int DOSSIER_METRIC_IN;
    public static final int DOSSIER_NAME = 2131689796;
    public static final int DOSSIER_NOT_FOUND = 2131689797;
    public static final int DOSSIER_NOT_FOUND_MESSAGE = 2131689798;
    public static final int DOSSIER_NOT_SUPPORTED_MSG;
    public static final int DOSSIER_NO_CONTENT = 2131689800;
    public static final int DOSSIER_NO_CONTENT_SUBINFO = 2131689801;
    public static final int DOSSIER_NO_DOWNLOADS_FILES;
    public static final int DOSSIER_NO_DOWNLOAD_FILES_SUBINFO;
    public static final int DOSSIER_NO_FAVORITES = 2131689804;
    public static final int DOSSIER_NO_FAVORITES_SUBINFO = 2131689805;
    public static final int DOSSIER_NO_MSTR_FILES = 2131689806;
    public static final int DOSSIER_NO_MSTR_FILES_SUBINFO_1 = 2131689807;
    public static final int DOSSIER_NO_PDF_FILES = 2131689808;
    public static final int DOSSIER_NO_PDF_FILES_SUBINFO_1 = 2131689809;
    public static final int DOSSIER_NO_RECENT_CONTENT = 2131689810;
    public static final int DOSSIER_NO_RECENT_CONTENT_SUBINFO = 2131689811;
    public static final int DOSSIER_OPTIONS = 2131689812;
    public static final int DOSSIER_OPTIONS_1;
    public static final int DOSSIER_PAGE_IN;
    public static final int DOSSIER_PARTIAL_MANIPULATIONS;
    public static final int DOSSIER_RECOMMENDATIONS_SHOW_LESS = 2131689816;
    public static final int DOSSIER_RECOMMENDATIONS_SHOW_MORE = 2131689817;
    public static final int DOSSIER_RESET;
    public static final int DOSSIER_RESET_BANNER;
    public static final int DOSSIER_RESET_FAILED;
    public static final int DOSSIER_RESET_MSG;
    public static final int DOSSIER_SHARING_DIALOG_OFFLINE_TEXT;
    public static final int DOSSIER_TYPE;
    public static final int DOSSIER_UPDATED = 2131689824;
    public static final int DOSSIER_VERSION_STRING;
    public static final int DOSSIER_VISUALIZATION_IN;
    public static final int DOWNLOADED;
    /**
     * Names are ordered by ASCII code, not dictionary order. '_' (0x5F) sorts after every capital
     * letter, so DOWNLOADING precedes DOWNLOADS_CATEGORY_TITLE, and both precede DOWNLOAD_BADGE.
     * Values ascend in the same order.
     */
    public static final int DOWNLOADING = 2131689828;
    public static final int DOWNLOADING_LOWERCASE = 2131689829;
    public static final int DOWNLOADS_CATEGORY_TITLE;
    public static final int DOWNLOAD_BADGE = 2131689831;
    public static final int DOWNLOAD_FAIL_FILE_INFO_MSTR;
    public static final int DOWNLOAD_FAIL_FILE_INFO_PDF;
    public static final int DOWNLOAD_INPROGRESS_FILE_INFO_MSTR;
    public static final int DOWNLOAD_INPROGRESS_FILE_INFO_PDF;
    public static final int DOWNLOAD_LATEST = 2131689836;
    public static final int DOWNLOAD_LATEST_PDF = 2131689837;
    public static final int DOWNLOAD_MSTR_FILE = 2131689838;
    public static final int DOWNLOAD_SUCCESS_FILE_INFO_MSTR;
    public static final int DOWNLOAD_SUCCESS_FILE_INFO_PDF;
    public static final int DOWNLOAD_SUCCESS_SUB_INFO_MSTR = 2131689841;
    public static final int DOWNLOAD_SUCCESS_SUB_INFO_PDF = 2131689842;
    public static final int DOWNLOAD_SYSTEM_NOTIFICATION_TITLE_2;
    public static final int DOWNLOAD_SYSTEM_NOTIFICATION_TITLE_MSTR;
    public static final int DOWNLOAD_SYSTEM_NOTIFICATION_TITLE_PDF;
    public static final int DRILL_SYSTEM_HIERARCHY;
    public static final int DUPLICATION_OF_NAME_MESSAGE;
    public static final int EACH_VISUALIZATION_SEPARATELY;
    public static final int EDIT_ALL_CAPITAL = 2131689849;
    public static final int EDIT_COMMENT;
    public static final int EDIT_FREEHAND_DRAWING;
    public static final int EDIT_GROUP;
    public static final int ELEM_ANSWER_TOO_FEW = 2131689853;
    public static final int ELEM_ANSWER_TOO_MANY;
    public static final int EMAIL_INVALID;
    public static final int EMAIL_MISSING_AT_SIGN;
    public static final int EMAIL_MISSING_PERIOD;
    public static final int EMAIL_US_FEEDBACK = 2131689858;
    public static final int EMPTY_RESPONSE;
    public static final int EMPTY_SEARCH = 2131689860;
    public static final int ENTER_AS_GUEST = 2131689861;
    public static final int ENTER_CREDENTIALS = 2131689862;
    public static final int ENTER_CRED_FOR = 2131689863;
    public static final int ENTER_MULTI_SELECTION_MODE = 2131689864;
    public static final int ENTER_NAME = 2131689865;
    public static final int ENTER_YOUR_PASSWORD = 2131689866;
    public static final int ERROR;
    /**
     * ERRORS sorts before ERROR_CODE, and all ERROR_ names sort before ERR_LOCATION_UPDATE,
     * because 'S' and 'O' come before '_'. A new name must be placed by this rule to keep values
     * ascending.
     */
    public static final int ERRORS;
    public static final int ERROR_CODE;
    public static final int ERROR_CUSTOM_WIDGET_PLUGIN_MISSING_ANDROID;
    public static final int ERROR_DETAILS;
    public static final int ERROR_DIALOG_TITLE;
    public static final int ERROR_ITEM_NOT_FOUND;
    public static final int ERROR_MESSAGE;
    public static final int ERROR_SESSION_EXPIRED;
    public static final int ERROR_TOO_MANY_CELLS_IN_DOCUMENT;
    public static final int ERR_LOCATION_UPDATE;
    public static final int ERR_NOT_IN_RANGE = 2131689878;
    public static final int ERR_NO_NETWORK = 2131689879;
    public static final int ERR_PASSCODE_BACK_DISABLED;
    public static final int ERR_RESOLVE_ADDRESS = 2131689881;
    public static final int ERR_TRY_LATER_MSG;
    public static final int EVERY_DAY_AT;
    public static final int EXCLUDE;
    public static final int EXCLUDEALL_ELEMENT;
    public static final int EXIT_ANNOTATION_MODE;
    public static final int EXIT_ANNOTATION_MODE_MSG;
    public static final int EXPAND_ALL_CAPITAL;
    public static final int EXPAND_CAPITAL;
    public static final int EXPORTED;
    public static final int EXPORTING = 2131689891;
    public static final int EXPORTING_LOWERCASE = 2131689892;
    public static final int EXPORT_INDIVIDUAL_VISUALIZATION = 2131689893;
    public static final int EXPORT_INDIVIDUAL_VISUALIZATIONS_DESCRIPTION = 2131689894;
    public static final int EXPORT_PDF_ALLOW_PAGINATION;
    public static final int EXPORT_PDF_CHAPTER;
    public static final int EXPORT_PDF_CONTENTS = 2131689897;
    public static final int EXPORT_PDF_CONTENT_SETTING = 2131689898;
    public static final int EXPORT_PDF_DOCUMENT = 2131689899;
    public static final int EXPORT_PDF_DOSSIER;
    public static final int EXPORT_PDF_EXPAND_ALL_GRID = 2131689901;
    public static final int EXPORT_PDF_FILE = 2131689902;
    public static final int EXPORT_PDF_FILTER_SUMMARY_BOTH;
    public static final int EXPORT_PDF_FIT_PAGE;
    public static final int EXPORT_PDF_GRID = 2131689905;
    public static final int EXPORT_PDF_GRID_SETTING = 2131689906;
    public static final int EXPORT_PDF_INCLUDE_FILTER_SUMMARY = 2131689907;
    public static final int EXPORT_PDF_INCLUDE_TOC = 2131689908;
    public static final int EXPORT_PDF_MORE_SETTINGS;
    public static final int EXPORT_PDF_PAGE;
    public static final int EXPORT_PDF_PAGE_SETTING = 2131689911;
    public static final int EXPORT_PDF_PDF_SETTING = 2131689912;
    public static final int EXPORT_PDF_RANGE = 2131689913;
    public static final int EXPORT_PDF_REPEAT_COLUMN_HEADER = 2131689914;
    public static final int EXPORT_PDF_SHOW_HEADERS = 2131689915;
    public static final int EXPORT_PDF_SHOW_PAGE_NUMBERS = 2131689916;
    public static final int EXPORT_PDF_SUMMARY;
    public static final int EXPORT_PDF_SUMMARY_VIZ;
    public static final int EXPORT_PDF_VIZ;
    public static final int EXPORT_SHARE = 2131689920;
    public static final int EXTEND;
    public static final int EXTEND_MAX_ZOOM_FACTOR_MSG;
    public static final int EXTENT_COLUMNS_OVER_PAGES;
    /**
     * E_MAIL follows EXTENT_COLUMNS_OVER_PAGES for the same reason: '_' sorts after 'X'. Its value
     * 2131689924 continues the sequence from the preceding names.
     */
    public static final int E_MAIL = 2131689924;
    public static final int FACEBOOK_AUTHENTICATION_ERROR;
    public static final int FAILED;
    public static final int FAILED_INVITE_USER_INFO;
    public static final int FAILED_TO_CONNECT_SERVER;
    public static final int FAILED_TO_LOAD_USERS;
    public static final int FAILED_TO_LOGIN_X;
    public static final int FAIL_MORE_THAN_THREE_TIMES;
    public static final int FAIL_TO_ADD_TO_GROUP_MESSAGE;
    public static final int FAIL_TO_CONNECT_TO_SERVER;
    public static final int FAIL_TO_CREATE_GROUP_MESSAGE;
    public static final int FAIL_TO_DELET_GROUP_MESSAGE;
    public static final int FAIL_TO_EDIT_GROUP_MESSAGE;
    public static final int FAIL_TO_EXPORT_MESSAGE;
    public static final int FAIL_TO_EXPORT_TITLE;
    public static final int FAIL_TO_GET_RESPONSE_TRY_AGAIN;
    public static final int FAIL_TO_LOAD_QR_CODE;
    public static final int FAIL_TO_LOCATE;
    public static final int FAIL_TO_LOGIN_TRY_AGAIN;
    public static final int FAIL_TO_MOVE_TO_GROUP_MESSAGE;
    public static final int FAIL_TO_OPEN_DOSSIER;
    public static final int FAIL_TO_REMOVE_FROM_GROUP_MESSAGE;
    public static final int FAIL_TO_UPLOAD_X_TRANSACTIONS;
    public static final int FAIL_TO_VERIFY_BARCODE;
    public static final int FATAL;
    public static final int FAVORITE;
    public static final int FAVORITES_CATEGORY_TITLE;
    public static final int FAVORITE_FAILED;
    public static final int FB_REFRESHED;
    public static final int FB_REFRESHING;
    public static final int FB_SEARCH_RESULTS;
    public static final int FEATURE_NOT_AVAILABLE_MSG;
    public static final int FIELD_SHOULD_BE_GREATER;
    public static final int FIELD_SHOULD_BE_LESS;
    public static final int FILE_DOWNLOAD_FAILED = 2131689958;
    public static final int FILE_EXPORT_FAILED = 2131689959;
    public static final int FILE_NOT_EXIST;
    public static final int FILE_UPPERCASE = 2131689961;
    public static final int FILL_IN_PROMPTS_CORRECTLY;
    public static final int FILTERS;
    public static final int FILTER_OPTIONS = 2131689964;
    public static final int FILTER_SUMMARY = 2131689965;
    public static final int FINDING_RESULT = 2131689966;
    public static final int FIND_ELEMENTS_BY_ENTERING_KEY_WORDS = 2131689967;
    public static final int FIXED_DATE = 2131689968;
    public static final int FREEHAND_ANNOTATION;
    public static final int FREQUENTLY_INVITED;
    public static final int FROM = 2131689971;
    public static final int GCM_PERMISSION_DIALOG_APP_TITLE;
    public static final int GCM_PERMISSION_DIALOG_MESSAGE = 2131689973;
    public static final int GENERAL_IN_PDF_OPTIONS = 2131689974;
    public static final int GENERAL_SETTINGS = 2131689975;
    public static final int GETTING_STARTED_BUTTON = 2131689976;
    public static final int GET_CURRENT_LOCATION = 2131689977;
    public static final int GET_DOSSIER_LIBRARY_FAILED;
    public static final int GET_DOSSIER_LIBRARY_SUCCESS = 2131689979;
    public static final int GET_IN_TOUCH = 2131689980;
    public static final int GOT_IT_IN_CAPITAL;
    public static final int GO_TO_SETTINGS_IN_CAPITAL;
    public static final int GREEN = 2131689983;
    public static final int GRID_EMPTY_MSG = 2131689984;
    public static final int GROUP_BY = 2131689985;
    public static final int GROUP_NAME_CONTAINS_INVALID_CHARACTER_MESSAGE;
    public static final int GROUP_NAME_EXCEED_MAXIMUM_MESSAGE;
    public static final int GUEST;
    public static final int GUEST_IN_SHARE_LINK;
    public static final int HAVE_SELECT_DOSSIER = 2131689990;
    public static final int HAVE_SELECT_DOSSIER_1;
    public static final int HEADER_IN_PDF_OPTIONS = 2131689992;
    public static final int HEADER_PDF_DESCRIPTION = 2131689993;
    public static final int HEATMAP_ALL = 2131689994;
    public static final int HEATMAP_APPLY_BUTTON = 2131689995;
    public static final int HEATMAP_ENABLE_DELETED_BUTTON = 2131689996;
    public static final int HEATMAP_RECT_COLOR = 2131689997;
    public static final int HEATMAP_RECT_SIZE = 2131689998;
    public static final int HEATMAP_RTDC = 2131689999;
    public static final int HEATMAP_RTSC = 2131690000;
    public static final int HEATMAP_VALIDATION = 2131690001;
    public static final int HELP;
    public static final int HELP_AND_SUPPORT;
    public static final int HI_GUEST;
    public static final int HI_USER;
    public static final int HOME;
    public static final int HOMESCREEN_OBJECT_NOT_EXIST = 2131690007;
    public static final int HOURS_AGO = 2131690008;
    public static final int HOUR_AGO;
    public static final int IG_CANCEL_BUTTON_TEXT = 2131690010;
    public static final int IMAGELAYOUT_BACKGROUNDIMAGE_NOT_FOUND = 2131690011;
    public static final int IMAGELAYOUT_HTML_FILE_NOT_FOUNDED = 2131690012;
    public static final int IMAGELAYOUT_INVALID_DATESET_FORMAT1 = 2131690013;
    public static final int IMAGELAYOUT_INVALID_DATESET_FORMAT2 = 2131690014;
    public static final int IMAGELAYOUT_INVALID_DATESET_FORMAT3 = 2131690015;
    public static final int INCLUDE = 2131690016;
    public static final int INCLUDE_BOOKMARK;
    public static final int INCORRECT_PASSWORD = 2131690018;
    public static final int INFO;
    public static final int INFOWINDOW_CLOSE = 2131690020;
    public static final int INPUT_IN_CAPITAL;
    public static final int INPUT_NUMBER;
    public static final int INPUT_NUMBER_RANGE;
    public static final int INTELLIGENCE_SERVER;
    public static final int INTERACTIVE_VALIDARION2 = 2131690025;
    public static final int INVALID_CERTIFICATE_ERROR;
    public static final int INVALID_EXPIRED_CERTIFICATE;
    public static final int INVALID_HOMESCREEN_LINK;
    public static final int INVALID_LINK;
    public static final int INVALID_MSG_CONTENT;
    public static final int INVALID_NUMERIC_FORMAT_ERROR;
    public static final int INVALID_OBJECT_ID;
    public static final int INVALID_PASSWORD = 2131690033;
    public static final int INVITATION_SENT_SUB_INFO;
    public static final int INVITATION_SENT_TITLE;
    public static final int INVITED_YOU_TO_LOOK_AT_A_RALRERIX_DOSSIER = 2131690036;
    public static final int INVITED_YOU_TO_LOOK_AT_THE_DOSSIER;
    public static final int INVITE_IN_CAPITAL;
    public static final int INVITE_MORE_USERS_IN_CAPITAL;
    public static final int INVITE_USERS = 2131690040;
    public static final int JSON_ERROR;
    public static final int JUST_NOW;
    public static final int KEEP_MSTR_FILES = 2131690043;
    public static final int KEEP_THEM;
    public static final int LACK_OF_PERMISSION_TO_PERFORM_TASK = 2131690045;
    public static final int LACK_OF_PRIVILEGE_TO_PERFORM_TASK = 2131690046;
    public static final int LANDSCAPE = 2131690047;
    public static final int LAST_1_DAY;
    public static final int LAST_1_MONTH;
    public static final int LAST_1_QUARTER;
    public static final int LAST_1_WEEK;
    public static final int LAST_1_YEAR;
    public static final int LAST_N_DAYS;
    public static final int LAST_N_MONTH;
    public static final int LAST_N_QUARTERS;
    public static final int LAST_N_WEEKS;
    public static final int LAST_N_YEARS;
    public static final int LAST_TIMESTAMP = 2131690058;
    public static final int LATER;
    public static final int LDAP;
    public static final int LDAP_NOT_SUPPORTED;
    public static final int LEARN_MORE;
    public static final int LEARN_MORE_URL = 2131690063;
    public static final int LEGAL;
    public static final int LEGAL_1 = 2131690065;
    public static final int LEGAL_2 = 2131690066;
    public static final int LEGAL_3 = 2131690067;
    public static final int LESS_SECURE_AUTH_PROC_WRANNING;
    public static final int LEVEL;
    public static final int LIBRARY;
    public static final int LIBRARY_CONNECTED;
    public static final int LIBRARY_DETAILS;
    /**
     * 2131690073 is 0x7F0F0259, so the entry indices declared here run from 0x0129 (297) to 0x0259
     * (601). That span has 305 slots for 303 names, which matches the two unused ids noted above.
     */
    public static final int LIBRARY_NORESULTS = 2131690073;
}
