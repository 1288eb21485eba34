package com.ralrerix.android.resources;

// This file is an excerpt of a larger class of string resource identifiers. This part declares
// a run of public constants for library, login, location, PDF, notification and operator strings.
// It uses no members from the other parts.
public final class StringResourceIds {
    /**
     * Only a constant with a literal initializer is a constant expression. One declared like this
     * is not, so it cannot be a switch case label and is not copied into the code that uses it.
     */
    public static final int LIBRARY_NOT_CONNECTED;

    /**
     * A public static final int with a literal initializer is a compile-time constant. Java copies
     * its value into every class that reads it. If this number changes, callers built earlier keep
     * the old number until they are recompiled.
     */
    public static final int LIBRARY_NO_RESULTS_MSG = 2131690075;

    /**
     * Between neighbouring declarations the value usually goes up by one: LIBRARY_NO_RESULTS_MSG
     * is 2131690075 and this is 2131690076.
     */
    public static final int LIBRARY_SEARCH_CLEAR_HISTORY = 2131690076;

    public static final int LIBRARY_SEARCH_FILTER_CLEAR_ALL = 2131690077;

    public static final int LIBRARY_SEARCH_FILTER_LAST_UPDATE_TIME;

    public static final int LIBRARY_SEARCH_FILTER_OWNER;

    public static final int LIBRARY_SEARCH_FILTER_TYPE;

    /**
     * The three filter declarations above have no initializer, yet this value is exactly four
     * above LIBRARY_SEARCH_FILTER_CLEAR_ALL (2131690077 to 2131690081). The numbering steps once
     * per declaration even where no value is written.
     */
    public static final int LIBRARY_SEARCH_NO_CONNECTION_MSG = 2131690081;

    public static final int LIBRARY_SEARCH_NO_RESULTS = 2131690082;

    public static final int LIBRARY_SEARCH_NO_RESULTS_IN_YOUR_LIBRARY;

    public static final int LIBRARY_SEARCH_NO_RESULTS_SINCE_FILTERS = 2131690084;

    public static final int LIBRARY_SEARCH_RECENTLY_VIEWED = 2131690085;

    public static final int LIBRARY_SEARCH_RESULTS_FOUND_IN_YOUR_LIBRARY = 2131690086;

    public static final int LIBRARY_SEARCH_RESULTS_UPDATE_TIME = 2131690087;

    public static final int LIBRARY_SEARCH_SORT_BY_ADDED_TIME;

    public static final int LIBRARY_SEARCH_SORT_BY_NAME;

    public static final int LIBRARY_SEARCH_SORT_BY_RELEVANCY;

    public static final int LIBRARY_SEARCH_SORT_BY_UPDATED_TIME;

    public static final int LIBRARY_SEARCH_SORT_BY_VIEWED_TIME;

    public static final int LIBRARY_SEARCH_SORT_RELEVANCY;

    public static final int LIBRARY_SEARCH_START_SEARCH_DOSSIERS_RSD;

    public static final int LIBRARY_SEARCH_TAB_ALL;

    public static final int LIBRARY_SEARCH_TAB_MY_LIBRARY;

    /**
     * Still in step: nine declarations lie between LIBRARY_SEARCH_RESULTS_UPDATE_TIME (2131690087)
     * and this one, so this is ten higher, 2131690097.
     */
    public static final int LIBRARY_SERVERS = 2131690097;

    public static final int LIBRARY_TUTORIAL_DESCRIPTION_FOR_FAVORITE;

    public static final int LIBRARY_TUTORIAL_DESCRIPTION_FOR_MY_GROUPS;

    public static final int LIBRARY_TUTORIAL_DESCRIPTION_FOR_SIDEBAR_MENU;

    public static final int LIBRARY_TUTORIAL_TITLE_FOR_SIDEBAR_MENU;

    public static final int LINK_COPIED;

    public static final int LIST_VIEW_EMPTY_TEXT = 2131690103;

    public static final int LOADING;

    public static final int LOADING_CONFIG = 2131690105;

    public static final int LOADING_WITH_ELLIPSIS = 2131690106;

    public static final int LOAD_HOME_SCREEN_FAIL;

    public static final int LOCATING;

    public static final int LOCATION;

    public static final int LOCATION_SERVICE_DISABLED_MSG;

    public static final int LOG;

    public static final int LOGGING;

    public static final int LOGIN;

    /**
     * LOGIN, LOGIN_FAILED and the other LOGIN names sort before the LOG_ and LOGOUT names. That
     * follows from the character-code order and is not a mistake in the ordering.
     */
    public static final int LOGIN_AS_GUEST = 2131690114;

    public static final int LOGIN_FAILED;

    public static final int LOGIN_WITH_BADGE;

    public static final int LOGIN_WITH_BADGE_CAPITAL = 2131690117;

    public static final int LOGIN_WITH_CREDENTIALS_CAPITAL = 2131690118;

    public static final int LOGIN_WITH_IDENTITY;

    public static final int LOGIN_WITH_OIDC = 2131690120;

    public static final int LOGOUT;

    public static final int LOGOUT_FAILURE_MESSAGE;

    public static final int LOG_IN;

    public static final int LOG_IN_CAPITAL;

    public static final int LOG_IN_REQUIRED = 2131690125;

    public static final int LOG_IN_REQUIRED_INFO;

    public static final int LOG_IN_TO_SWITCH_SERVER;

    public static final int LOG_IN_WITH_CREDENTIALS = 2131690128;

    public static final int LOG_IN_WITH_OTHER_MODE = 2131690129;

    public static final int LOG_OUT_CAPITAL;

    public static final int LOG_OUT_CONFIRM;

    public static final int MANY_FILES_DELETED;

    public static final int MARK_AS_READ = 2131690133;

    public static final int MARK_ROWS = 2131690134;

    public static final int MATCHED_CONTENT;

    public static final int MATCHED_RESULTS_IN_LIBRARY = 2131690136;

    public static final int MATCHING_ELEMENTS_EMPTY;

    public static final int MAXIMUM_COLUMNS_IN_GRID;

    public static final int MAX_LOG_SIZE;

    public static final int MAYBE_LATER = 2131690140;

    public static final int MEMORY_LIMIT_HIT;

    public static final int MENTIONED_YOU_ON_FOR_ANDROID_VERSION;

    public static final int MESSAGES;

    public static final int METRICS = 2131690144;

    public static final int METRIC_BETWEEN;

    public static final int METRIC_NOT_BETWEEN;

    public static final int METRIC_OF_BULLET_OUT_OF_MAX_GRAPH_RANGE = 2131690147;

    public static final int MICROCHARTS_BAR = 2131690148;

    public static final int MICROCHARTS_BULLET = 2131690149;

    public static final int MICROCHARTS_BULLET_METRIC_INSUFFICIENT = 2131690150;

    public static final int MICROCHARTS_HIGH = 2131690151;

    public static final int MICROCHARTS_LOW = 2131690152;

    public static final int MICROCHARTS_MAX = 2131690153;

    public static final int MICROCHARTS_MEDIUM = 2131690154;

    public static final int MICROCHARTS_MIN = 2131690155;

    public static final int MICROCHARTS_SPARKLINE = 2131690156;

    public static final int MICROCHART_TEMPLATE_REQUIREMENT = 2131690157;

    public static final int RALRERIX_CLOUD_EXPRESS_INCORRECT_USER_NAME_OR_PASSWORD;

    public static final int MINUS;

    public static final int MINUTES_AGO = 2131690160;

    public static final int MINUTE_AGO;

    public static final int MISSING_CERTIFICATE_ERROR;

    public static final int MOBILE_SERVER = 2131690163;

    public static final int MOBILE_SERVERS = 2131690164;

    public static final int MOBILE_SERVER_NOT_REACHABLE;

    public static final int MOBILE_SERVER_PATH = 2131690166;

    public static final int MOBILE_SERVER_PORT = 2131690167;

    public static final int MONITOR_NETWORK_STATUS = 2131690168;

    public static final int MONTHS;

    public static final int MONTHS_AGO = 2131690170;

    public static final int MONTH_AGO;

    public static final int MORE;

    public static final int MORE_INFORMATION = 2131690173;

    public static final int MOST_FREQUENT_USERS = 2131690174;

    public static final int MOVE_TO_GROUP;

    public static final int MSG_CAMERA_FRAMEWORK_BUG;

    public static final int MSG_GMAP_INSTALL_UPDATE;

    public static final int MSG_GMAP_NOT_AVAILABLE = 2131690178;

    public static final int MSG_LOCATION_SERVICE_DISABLED;

    public static final int MSG_NO_NETWORK;

    public static final int MSG_NO_PROVIDER;

    public static final int MSG_PLS_CHECK_NETWORK;

    public static final int MSG_PLS_ZOOM_FOR_SEARCH;

    public static final int MSG_SESSIONLOST_OK = 2131690184;

    public static final int MSG_SESSIONLOST_OKCLOSE = 2131690185;

    public static final int MSG_UNREAD_COUNT;

    public static final int MSTR_DOWNLOAD_FINISH = 2131690187;

    public static final int MSTR_FILE = 2131690188;

    public static final int MSTR_FILES = 2131690189;

    public static final int MSTR_SELECTED = 2131690190;

    /**
     * MTD comes after the MSTR_ names because 'S' is lower than 'T'. A new name must go where this
     * ordering puts it, not where a dictionary would.
     */
    public static final int MTD;

    public static final int MULTIMEDIA_DOWNLOAD_FAILED;

    public static final int MULTIMEIDA_ERR_TEMPLATE;

    public static final int MULTIPLE_SHARE_BODY;

    public static final int MULTIPLE_SHARE_SUBJECT;

    public static final int MULTI_SELECT;

    public static final int MULTI_SUBSCRIPTIONS_TITLE;

    public static final int MY_BOOKMARK;

    public static final int MY_GROUPS_CATEGORY_TITLE;

    public static final int MY_LIBRARIES = 2131690200;

    public static final int NAME;

    public static final int NEED_PERMISSION;

    public static final int NEED_PERMISSIONS_DESCRIPTION = 2131690203;

    public static final int NEED_TO_UPDATE_WEBVIEW;

    public static final int NETWORK_ERROR_DETAIL;

    public static final int NETWORK_NOT_AVAILABLE;

    public static final int NETWORK_SERVICES;

    public static final int NETWORK_TIMEOUT_SECS;

    public static final int NEW;

    public static final int NEW_COMMENTS = 2131690210;

    public static final int NEW_GROUP;

    public static final int NEW_LIBRARY;

    public static final int NEW_PROJECT;

    public static final int NEW_PWD_EQUALS_OLD_PWD_MSG = 2131690214;

    public static final int NEW_SERVER;

    public static final int NEXT_1_DAY;

    public static final int NEXT_1_MONTH;

    public static final int NEXT_1_QUARTER;

    public static final int NEXT_1_WEEK;

    public static final int NEXT_1_YEAR;

    public static final int NEXT_N_DAYS;

    public static final int NEXT_N_MONTHS;

    public static final int NEXT_N_QUARTERS;

    public static final int NEXT_N_WEEKS;

    public static final int NEXT_N_YEARS;

    public static final int NO;

    public static final int NOTIFICATIONS;

    public static final int NOTIFICATION_ACCEPT;

    public static final int NOTIFICATION_ADD_TO_LIBRARY;

    /**
     * Values can be a position, a gap or neither. Do not work out a new value by adding one to the
     * constant above.
     */
    public static final int NOTIFICATION_DELETE_ALL = 2131690230;

    public static final int NOTIFICATION_ERROR_ALL_DELETED_WITH_PROMPT;

    public static final int NOTIFICATION_ERROR_MULTI_DELETED;

    public static final int NOTIFICATION_ERROR_ONE_DELETED;

    /**
     * This one does not follow the one-step pattern. Three declarations lie between
     * NOTIFICATION_DELETE_ALL (2131690230) and this constant, but the value jumps by ten to
     * 2131690240. From here on the step-by-one counting is shifted.
     */
    public static final int NOTIFICATION_IGNORE = 2131690240;

    public static final int NOTIFICATION_SETTING = 2131690241;

    /**
     * After the jump the one-step rule holds again: NOTIFICATION_SETTING is 2131690241 and this is
     * 2131690242.
     */
    public static final int NOTIFY_POOR_CONNECTION_QUALITY = 2131690242;

    public static final int NOT_ALLOW_STANDARD_AUTHENTICATION;

    public static final int NOT_A_NUMBER;

    public static final int NOT_ENOUGH_SPACE_MESSAGE_FIRST_PART;

    public static final int NOT_ENOUGH_SPACE_MESSAGE_SECOND_PART;

    public static final int NOT_ENOUGH_SPACE_TITLE;

    public static final int NOT_LOGGED_IN;

    public static final int NOT_NOW_FOR_ADD_TO_LIBRARY;

    public static final int NOT_NOW_FOR_UPGRADE_APP;

    public static final int NOT_VIEWED;

    public static final int NO_APP_OPEN_FILE;

    public static final int NO_CHAPTER_FOUND = 2131690253;

    public static final int NO_COLLABORATION_PRIVILEGE;

    public static final int NO_COMMENTS_DETAIL_TEXT;

    public static final int NO_COMMENTS_YET;

    public static final int NO_CONNECTION;

    public static final int NO_DOSSIER_FOUND = 2131690258;

    public static final int NO_FILTERED_RESULT_FOUND = 2131690259;

    public static final int NO_GROUPS_MESSAGE_IN_SELECT_GROUP_DIALOG = 2131690260;

    public static final int NO_GROUPS_TITLE_IN_SELECT_GROUP_DIALOG = 2131690261;

    public static final int NO_INTERNET_CONNECTION;

    public static final int NO_ITEMS_FOUND;

    public static final int NO_MEMBER_IN_GROUP = 2131690264;

    public static final int NO_MODEL_PROVIDED = 2131690265;

    public static final int NO_MSTR_SUB_INFO_2 = 2131690266;

    public static final int NO_NETWORK_CONNECTION;

    public static final int NO_NOTIFICATIONS;

    public static final int NO_NOTIFICATION_DESCRIPTION = 2131690269;

    public static final int NO_PAGE_FOUND = 2131690270;

    public static final int NO_PDF_FILE = 2131690271;

    public static final int NO_PDF_SUB_INFO_1 = 2131690272;

    public static final int NO_PDF_SUB_INFO_2 = 2131690273;

    public static final int NO_PENDING_TRANSACTIONS;

    public static final int NO_PERMISSION = 2131690275;

    public static final int NO_PERMISSION_TO_EXECUTE_HOMESCREEN_OBJECT = 2131690276;

    public static final int NO_RESULT;

    public static final int NO_RESULTS_FOR_THIS_SELECTION;

    public static final int NO_RESULT_FOUND;

    public static final int NO_RESULT_FOUND_FOR_X = 2131690280;

    public static final int NO_RESULT_FOUND_IN_SEARCH_FOR_X = 2131690281;

    public static final int NO_RUN_DOSSIER_PRIVILEGE;

    public static final int NO_RUN_RSD_PRIVILEGE;

    public static final int NO_USER_FOUND = 2131690284;

    public static final int NUMBER_IS_BIGGER_THAN_MAXIMUM;

    public static final int NUMBER_IS_LESS_THAN_MINIMUM;

    public static final int NUMBER_OF_FILES = 2131690287;

    public static final int NUM_ANSWER_SIZE;

    public static final int NUM_MENTIONS = 2131690289;

    public static final int NUM_VIEWS;

    /**
     * N_OF_N sorts after NUM_VIEWS and the NUM_ names because '_' is higher than 'U'.
     */
    public static final int N_OF_N;

    public static final int N_RESULTS_FOUND;

    public static final int OBJECT_NOT_FOUND_DES;

    public static final int OBJECT_X_NOT_FOUND;

    public static final int OFF;

    public static final int OFFLINE_INDICATOR_TEXT = 2131690296;

    public static final int OFFLINE_MODE = 2131690297;

    public static final int OFFLINE_TRANSACTION = 2131690298;

    public static final int OFFLINE_TRANSACTION_PENDING_WARNING;

    public static final int OK;

    public static final int ON;

    public static final int ONBOARDING_PAGE_1_SUBTITLE = 2131690302;

    public static final int ONBOARDING_PAGE_1_SUBTITLE_NEW;

    public static final int ONBOARDING_PAGE_1_TITLE = 2131690304;

    public static final int ONBOARDING_PAGE_1_TITLE_NEW;

    public static final int ONBOARDING_PAGE_2_SUBTITLE = 2131690306;

    public static final int ONBOARDING_PAGE_2_SUBTITLE_NEW;

    public static final int ONBOARDING_PAGE_2_TITLE = 2131690308;

    public static final int ONBOARDING_PAGE_2_TITLE_NEW;

    public static final int ONBOARDING_PAGE_3_SUBTITLE = 2131690310;

    public static final int ONBOARDING_PAGE_3_SUBTITLE_NEW;

    public static final int ONBOARDING_PAGE_3_TITLE = 2131690312;

    public static final int ONBOARDING_PAGE_3_TITLE_NEW;

    public static final int ONE_FILE_DELETED;

    public static final int ONE_VIEW;

    public static final int ONLY_IF_CHARGING = 2131690316;

    public static final int ONLY_OVER_WIFI = 2131690317;

    public static final int OPEN_CAPITAL = 2131690318;

    public static final int OPEN_COPIED_DOSSIER;

    public static final int OPEN_PROJECT;

    public static final int OPEN_URL_ERROR_MESSAGE = 2131690321;

    public static final int OPEN_WITH = 2131690322;

    public static final int OPEN_X;

    public static final int OPERATOR_BETWEEN;

    public static final int OPERATOR_EQUALS;

    public static final int OPERATOR_GREATER;

    public static final int OPERATOR_GREATER_EQUAL;

    public static final int OPERATOR_HIGHEST;

    public static final int OPERATOR_IN;

    public static final int OPERATOR_IS_NOT_NULL;

    public static final int OPERATOR_IS_NULL;

    public static final int OPERATOR_LESS;

    public static final int OPERATOR_LESS_EQUAL;

    public static final int OPERATOR_LOWEST;

    public static final int OPERATOR_NOT_BETWEEN;

    public static final int OPERATOR_NOT_EQUAL;

    public static final int OPERATOR_NOT_IN;

    /**
     * Fifteen declarations lie between OPEN_WITH (2131690322) and this one, so the value is
     * 2131690338. In this stretch the count again matches one step per declaration.
     */
    public static final int OPTIONAL = 2131690338;

    public static final int OPTIONAL_BELOW = 2131690339;

    public static final int OR = 2131690340;

    public static final int ORIENTATION_PDF = 2131690341;

    public static final int OTHER_ERROR_MESSAGE;

    public static final int OTHER_ERROR_TITLE;

    public static final int OTHER_ITEMS;

    public static final int OTHER_ITEMS_NUM;

    public static final int OWNED_BY;

    public static final int OWNER;

    public static final int OWNER_LOWERCASE = 2131690348;

    public static final int OWNER_UPPERCASE = 2131690349;

    /**
     * PAGE and PAGE_LOWERCASE are separate identifiers, two apart (2131690350 and 2131690352). The
     * case variants of a word each have their own number, like OWNER_LOWERCASE and OWNER_UPPERCASE
     * just above.
     */
    public static final int PAGE = 2131690350;

    public static final int PAGE_CANNOT_LOAD_OFFLINE;

    public static final int PAGE_LOWERCASE = 2131690352;

    public static final int PAGE_NOT_FOUND_DES;

    public static final int PAGE_NUMS_IN_PDF_OPTIONS = 2131690354;

    public static final int PAGE_ORIENTATION = 2131690355;

    public static final int PAGE_SWIPE_REACH_FIRST_PAGE = 2131690356;

    public static final int PAGE_SWIPE_REACH_LAST_PAGE = 2131690357;

    public static final int PAGE_SWIPE_YOU_HAVE_ONLY_ONE_PAGE = 2131690358;

    public static final int PASSWORD;

    public static final int PASSWORDS_NOT_MATCH = 2131690360;

    public static final int PASSWORD_CHANGED = 2131690361;

    public static final int PASSWORD_DID_NOT_MATCH = 2131690362;

    public static final int PASSWORD_EXPIRED_RESET = 2131690363;

    public static final int PASSWORD_HAS_EXPIRED;

    public static final int PASSWORD_INVALID;

    public static final int PASSWORD_MUST_CHANGE;

    public static final int PATENT_INFORMATION = 2131690367;

    public static final int PATENT_INFORMATION_1 = 2131690368;

    public static final int PATH;

    public static final int PDF_EXIST_INFO = 2131690370;

    public static final int PDF_EXIST_TITLE = 2131690371;

    public static final int PDF_EXPORT_MESSAGE_FOR_DOWNLOADED_FILES = 2131690372;

    public static final int PDF_EXPORT_MESSAGE_FOR_FILES_WITH_NEW_VERSION_AVAILABLE = 2131690373;

    public static final int PDF_EXPORT_SERVICE_STOPPED_SUBJECT;

    /**
     * No two constants with a value in this class share a number. Each is below Integer.MAX_VALUE
     * (2147483647), so a plain int literal holds it with no long suffix.
     */
    public static final int PDF_FILE = 2131690375;

    public static final int PDF_FILES = 2131690376;

    public static final int PDF_OPTIONS;

    public static final int PDF_OPTIONS_ALL_PAGES = 2131690378;

    public static final int PDF_OPTIONS_CONTENT = 2131690379;

    public static final int PDF_OPTIONS_FILTER_SUMMARY = 2131690380;

    public static final int PDF_OPTIONS_FILTER_SUMMARY_EVERY_CHAPTER;

    public static final int PDF_OPTIONS_FILTER_SUMMARY_EVERY_PAGE;

    public static final int PDF_OPTIONS_FILTER_SUMMARY_NONE;

    public static final int PDF_OPTIONS_FILTER_SUMMARY_ON_THIS_PAGE;

    public static final int PDF_OPTIONS_LAYOUT = 2131690385;

    public static final int PDF_OPTIONS_PAGES = 2131690386;

    public static final int PDF_PAPER_A3;

    public static final int PDF_PAPER_A4;

    public static final int PDF_PAPER_A5;

}
