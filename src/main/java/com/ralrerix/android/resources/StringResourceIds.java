package com.ralrerix.android.resources;

/**
 * Holds only int identifiers, one per named string, grouped in a final class so it cannot be
 * subclassed. No field stores text. Looking up the text for an identifier is left to whoever reads
 * these numbers.
 */
public final class StringResourceIds {
    /**
     * Fields declared without a value, like this one, are blank finals. Java lets each be assigned
     * exactly once, in a static initializer, before the class finishes loading. They are not
     * compile-time constants, so a read of ABOUT goes to this class's field at run time and is
     * never inlined. They also cannot serve as case labels in a switch.
     */
    public static final int ABOUT;
    public static final int ADDED;
    /**
     * Fields with a literal, like ADDRESS, are compile-time constants. Classes that use them copy
     * the number into their own bytecode when they are compiled. Changing a literal here changes
     * nothing in an already-built caller until that caller is recompiled.
     */
    public static final int ADDRESS = 2131689474;
    public static final int ADD_A_MESSAGE = 2131689475;
    public static final int ADD_CAPITAL;
    /**
     * ADD_COMMENT keeps its value even though ADD_CAPITAL, the declaration just before it, has
     * none. The literal values do not depend on whether the neighboring blank finals are set.
     */
    public static final int ADD_COMMENT = 2131689477;
    public static final int ADD_NEW_LIBRARY_CAPITAL = 2131689478;
    public static final int ADD_NEW_PROJECT;
    public static final int ADD_NEW_SERVER;
    public static final int ADD_PHOTO;
    public static final int ADD_SERVER_ERROR_MESSAGE;
    public static final int ADD_TO_GROUP;
    public static final int ADD_TO_LIBRARY = 2131689484;
    public static final int ADD_TO_LIBRARY_FAIL_MESSAGE;
    public static final int ADD_TO_LIBRARY_SUCCESS_MESSAGE;
    public static final int ADVANCED = 2131689487;
    public static final int ADVANCED_SETTINGS;
    public static final int ALL;
    public static final int ALL_CATEGORY_TITLE = 2131689490;
    public static final int ALL_DOSSIERS = 2131689491;
    public static final int ALL_ELEMENT;
    public static final int ALL_VISUALIZATIONS_TOGETHER;
    public static final int ALWAYS_ADD = 2131689494;
    public static final int ALWAYS_ADD_TO_LIBRARY_MESSAGE = 2131689495;
    /**
     * Despite the name, this field is an int identifier like the rest, not the text of a URL.
     */
    public static final int ANDROID_HELP_URL = 2131689496;
    public static final int ANNOTATIONS = 2131689497;
    public static final int ANNOTATION_ADD_DRAWING = 2131689498;
    public static final int ANNOTATION_CHANGE_COLOR = 2131689499;
    public static final int ANNOTATION_DISABLE_WELCOME_PAGE;
    public static final int ANNOTATION_WELCOME_PAGE_EDIT_COMMENT = 2131689501;
    public static final int ANNOTATION_WELCOME_PAGE_EDIT_FREEHAND_DRAWING = 2131689502;
    public static final int ANNOTATION_WELCOME_PAGE_HOW_TO_ADD = 2131689503;
    public static final int ANNOTATION_WELCOME_PAGE_READY_FOR_SHARE = 2131689504;
    public static final int ANNOTATION_WELCOME_PAGE_START_ANNOTATION = 2131689505;
    public static final int ANONYMOUS;
    public static final int ANSWER_REQUIRED;
    public static final int AN_INTEGER_VALUE;
    public static final int APPLICATION_ERROR;
    public static final int APPLICATION_OFFLINE_ERROR;
    public static final int APPLICATION_RESTORED_TO_ORIGINAL_CONFIGURATION = 2131689511;
    public static final int APPLY_NOW;
    public static final int APP_BADGE = 2131689513;
    public static final int APP_SETTINGS = 2131689514;
    public static final int AREA_MAP_IS_NOT_SUPPORTED;
    public static final int ATLEAST_CHARACTER;
    public static final int ATLEAST_ONE_CAPITAL_LETTER = 2131689517;
    public static final int ATLEAST_ONE_NUMERIC_CHARACTER = 2131689518;
    public static final int ATLEAST_ONE_SPECIAL_CHARACTER = 2131689519;
    public static final int AUTHENTICATION_COLLABORATION_PRIVILEGE;
    public static final int AUTHENTICATION_FAILURE;
    public static final int AUTHENTICATION_NEED_PERMISSION_1 = 2131689522;
    /**
     * The _1 and _2 suffixes here and in the PRIVILEGE pair below are part of the names as
     * declared. Each suffix is a separate field with its own identifier, not an index into an
     * array.
     */
    public static final int AUTHENTICATION_NEED_PERMISSION_2;
    public static final int AUTHENTICATION_NEED_PRIVILEGE;
    public static final int AUTHENTICATION_NEED_PRIVILEGE_1;
    public static final int AUTHENTICATION_NEED_PRIVILEGE_2;
    public static final int AUTHENTICATION_USE_MOBILE;
    public static final int AUTHOR = 2131689528;
    public static final int AUTHOR_ALL_CAPS = 2131689529;
    public static final int AUTHOR_LOWERCASE = 2131689530;
    public static final int AUTH_REQUIRED_TO_PROCEED;
    public static final int AUTO = 2131689532;
    public static final int AUTOMATICALLY_ADD_TO_LIBRARY = 2131689533;
    public static final int A_DATE_OR_TIME_VALUE;
    public static final int A_NUMERIC_VALUE;
    public static final int A_TO_Z;
    public static final int BACK = 2131689537;
    public static final int BACKGROUND_SYNCING;
    public static final int BADGE_APP_NAME;
    public static final int BADGE_APP_NAME_ALL_CAPS = 2131689540;
    public static final int BADGE_AUTHENTICATION_ERROR;
    public static final int BADGE_INSTALLATION_ALERT_MESSAGE;
    public static final int BADGE_IS_NOT_INSTALLED_GOOGLE;
    public static final int BADGE_LOGIN = 2131689544;
    public static final int BADGE_SECTION_SUBTITLE_LOGIN_SESSION = 2131689545;
    public static final int BARCODE_ADD_SUCCESS;
    public static final int BARCODE_ALREADY_EXIST;
    public static final int BARCODE_FAILED_RESOLVE;
    public static final int BARCODE_VERIFICATION_ERROR_MESSAGE;
    public static final int BASE_DOCUMENT_ID;
    public static final int BASIC;
    public static final int BEFORE_APPLICATION_RESTORE = 2131689552;
    public static final int BLUE = 2131689553;
    public static final int BOOKMARKS;
    public static final int BOOKMARKS_NUM_REACH_MAXIMUM_WARNING = 2131689555;
    public static final int BOTTOM;
    public static final int BS_PROGRESS_TITLE;
    public static final int BUILD;
    public static final int BUTTON_ENABLE;
    public static final int BUTTON_UPDATE;
    public static final int CACHE_FOLDERS = 2131689561;
    public static final int CALENDAR_LAST;
    public static final int CALENDAR_MODE_AFTER;
    public static final int CALENDAR_MODE_BEFORE;
    public static final int CALENDAR_MODE_DYNAMIC;
    public static final int CALENDAR_MODE_RANGE;
    public static final int CALENDAR_NEXT;
    public static final int CALENDAR_ON_A_DATE;
    public static final int CALENDAR_SELECTION_BETWEEN;
    public static final int CALENDAR_SELECTION_LABEL_AFTER;
    public static final int CALENDAR_SELECTION_LABEL_BEFORE;
    public static final int CALENDAR_SELECTION_NOT_BETWEEN;
    public static final int CALENDAR_TODAY = 2131689573;
    public static final int CALENDAR_TODAY_LABEL;
    public static final int CALENDAR_YESTERDAY_LABEL;
    public static final int CAL_RANGE_EXCLUDE;
    public static final int CANCEL;
    public static final int CANCEL_BUTTON;
    public static final int CANCEL_UPPERCASE;
    public static final int CANNOT_SHARE_MESSAGE = 2131689580;
    public static final int CANVAS_RENDERING_FAILED = 2131689581;
    public static final int CAN_ADD_SOME_AT_MOST;
    public static final int CAN_NOT_FIND_PDF_OPEN_APP = 2131689583;
    public static final int CAPITAL_APPLY = 2131689584;
    public static final int CAPITAL_CANCEL;
    public static final int CAPITAL_CLEAR_SORT;
    public static final int CAPITAL_DONE;
    public static final int CAPITAL_DRILL;
    public static final int CAPITAL_DRILL_ANYWHERE = 2131689589;
    public static final int CAPITAL_LINK;
    public static final int CAPITAL_SORT;
    public static final int CAPTURING_SCREEN;
    public static final int CERTIFICATE_SERVER_DISABLED;
    public static final int CERTIFIED = 2131689594;
    public static final int CERTIFIED_BY = 2131689595;
    public static final int CERTIFIED_BY_ON_ANDROID;
    public static final int CERTIFIED_ONLY = 2131689597;
    /**
     * CERTIFIER is a blank final between two fields that have literals, 2131689597 and 2131689600.
     * It gets its value only from its static assignment, never from its position between those two
     * numbers.
     */
    public static final int CERTIFIER;
    public static final int CHANGE_LIBRARY;
    public static final int CHANGE_LIBRARY_CAPITAL = 2131689600;
    public static final int CHANGE_PAGEBY = 2131689601;
    public static final int CHANGE_PASSWORD = 2131689602;
    public static final int CHANGE_PASSWORD_CANCEL_BUTTON_TITLE = 2131689603;
    public static final int CHANGE_PASSWORD_CONFIRM_PASSWORD = 2131689604;
    public static final int CHANGE_PASSWORD_CONFIRM_PASSWORD_DEFAULT = 2131689605;
    public static final int CHANGE_PASSWORD_ERROR_MESSAGE;
    public static final int CHANGE_PASSWORD_FOOTER_VALUE = 2131689607;
    public static final int CHANGE_PASSWORD_HEADER = 2131689608;
    public static final int CHANGE_PASSWORD_HINT = 2131689609;
    public static final int CHANGE_PASSWORD_LOGIN_BUTTON_TITLE = 2131689610;
    public static final int CHANGE_PASSWORD_NEW_PASSWORD = 2131689611;
    public static final int CHANGE_PASSWORD_NEW_PASSWORD_DEFAULT = 2131689612;
    public static final int CHANGE_PASSWORD_OLD_PASSWORD = 2131689613;
    public static final int CHANGE_PASSWORD_OLD_PASSWORD_DEFAULT = 2131689614;
    public static final int CHAPTER = 2131689615;
    public static final int CHAPTER_LOWERCASE = 2131689616;
    public static final int CHARACTERS;
    public static final int CHECK_CACHE_MESSAGE;
    public static final int CHECK_NETWORK_AND_REFRESH;
    public static final int CHOOSE_GALLERY;
    public static final int CLEAR;
    public static final int CLEAR_ALL;
    public static final int CLEAR_ALL_CONFIRM_MESSAGE;
    public static final int CLEAR_ALL_IN_CAPITAL;
    public static final int CLEAR_ALL_UPPERCASE = 2131689625;
    public static final int CLEAR_CACHED_DATA;
    public static final int CLEAR_CACHES_ON_CLOSE = 2131689627;
    public static final int CLEAR_CACHES_ON_LOGOUT = 2131689628;
    public static final int CLEAR_CACHES_ON_LOGOUT_HINT = 2131689629;
    public static final int CLEAR_FILES_ON_CLOSE = 2131689630;
    public static final int CLEAR_FILES_ON_CLOSE_HINT = 2131689631;
    public static final int CLEAR_FILES_ON_LOGOUT = 2131689632;
    public static final int CLEAR_FILES_ON_LOGOUT_HINT = 2131689633;
    public static final int CLEAR_FILTER = 2131689634;
    public static final int CLEAR_IN_CAPITAL = 2131689635;
    public static final int CLIENT_CERTIFICATE;
    public static final int CLOSE;
    public static final int CLOUD_EXPRESS_FREE_TRIAL_PLEASE_CONTACT_ADMIN = 2131689638;
    public static final int COLLABORATION_FAIL_TO_DELETE;
    public static final int COLLABORATION_SERVER_DOWN_COLLABORATION_SERVER_IS;
    public static final int COLLABORATION_SERVER_DOWN_DOSSIER_SERVER_IS;
    public static final int COLLABORATION_SERVER_DOWN_EMAIL_SUBJECT;
    public static final int COLLABORATION_SERVER_DOWN_ERROR_CONTENT;
    public static final int COLLABORATION_SERVER_DOWN_ERROR_DETAILS_IS;
    public static final int COLLABORATION_SERVER_NOT_CONNECTED_MESSAGE;
    public static final int COLLABORATION_SERVER_NOT_CONNECTED_TAP_TO_CONTACT_ADMIN;
    public static final int COLLAB_NOTIFICATION_DISCUSSION_COMMENT;
    public static final int COLLAB_NOTIFICATION_DISCUSSION_COMMENT_DEFAULT;
    public static final int COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_DELETE;
    public static final int COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_JOIN;
    public static final int COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_LEAVE;
    public static final int COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_MUTED_NEW_MESSAGE;
    public static final int COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_MUTED_NEW_MESSAGES;
    public static final int COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_NEW_MESSAGE;
    public static final int COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_NEW_MESSAGES;
    public static final int COLLAB_NOTIFICATION_DISCUSSION_DELETE;
    public static final int COLLAB_NOTIFICATION_DISCUSSION_JOIN;
    public static final int COLLAB_NOTIFICATION_DISCUSSION_LEAVE;
    public static final int COLLAB_NOTIFICATION_DISCUSSION_MUTED_NEW_MESSAGE;
    public static final int COLLAB_NOTIFICATION_DISCUSSION_MUTED_NEW_MESSAGES;
    public static final int COLLAB_NOTIFICATION_DISCUSSION_NEW_MESSAGE;
    public static final int COLLAB_NOTIFICATION_DISCUSSION_NEW_MESSAGES;
    public static final int COLLAB_NOTIFICATION_DISCUSSION_ONE_MEMBER_JOIN;
    public static final int COLLAB_NOTIFICATION_DOSSIER_DEFAULT_NAME;
    public static final int COLLAPSE_ALL_CAPITAL;
    public static final int COLLAPSE_CAPITAL;
    public static final int COMMENTS = 2131689667;
    public static final int COMMENT_IS_NOT_EXISTED = 2131689668;
    public static final int COMMENT_LESS;
    public static final int COMMENT_MORE;
    public static final int COMPATIBILITY_ERROR_DETAILS;
    public static final int COMPLETION_TIME = 2131689672;
    public static final int CONDITION = 2131689673;
    public static final int CONFIGURATION_LINK;
    public static final int CONFIGURATION_LINK_IS_INVALID;
    public static final int CONFIGURATION_LINK_IS_INVALID_PARTIALLY;
    public static final int CONFIGURATION_RETRIEVAL_ERROR;
    public static final int CONFIGURATION_UPDATED;
    public static final int CONFIGURATION_UPDATED_MESSAGE;
    public static final int CONFIG_DEVICE_MISMATCH;
    public static final int CONFIG_RETRIEVAL;
    public static final int CONFIRM_ADD_TO_GROUP;
    public static final int CONFIRM_DELETE_TRANSACTIONS;
    public static final int CONFIRM_MOVE_TO_GROUP;
    public static final int CONFIRM_PWD_NOT_EQUAL_NEW_PWD_MSG = 2131689685;
    public static final int CONFIRM_YOUR_PASSWORD = 2131689686;
    public static final int CONNECTING_TO_SERVER;
    public static final int CONNECTING_TO_SERVER_TIME_OUT;
    public static final int CONNECTION_CHECK_MSG;
    public static final int CONNECTION_LOST_MSG;
    public static final int CONNECTION_SLOW_MSG;
    public static final int CONNECTION_TIMEOUT;
    public static final int CONNECTION_TIME_OUT_DESCRIPTION;
    public static final int CONNECTION_TIME_OUT_TITLE;
    public static final int CONNECTION_WIFI_MSG;
    public static final int CONNECT_OVER_LTE;
    public static final int CONNECT_OVER_LTE_MESSAGE;
    public static final int CONNECT_OVER_LTE_PDF;
    public static final int CONTACT_ADMIN;
    public static final int CONTACT_ADMINISTRATOR = 2131689700;
    public static final int CONTACT_ADMIN_IN_CAPITAL;
    public static final int CONTENT_DOSSIER_PAGE = 2131689702;
    public static final int CONTENT_INDIVIDUAL_VISUALIZATION = 2131689703;
    public static final int CONTENT_PAGES_VISUALIZATION = 2131689704;
    public static final int CONTINUE_BUTTON;
    public static final int COPYRIGHT_DISCLAIMER = 2131689706;
    public static final int COPYRIGHT_DISCLOSURE = 2131689707;
    public static final int COPY_LINK = 2131689708;
    public static final int COUNT_SELECTED;
    public static final int CREATE_YOUR_PASSWORD = 2131689710;
    public static final int CSR_ERROR_OBTAINING;
    public static final int CSR_ERROR_RETRIEVING_AUTH;
    public static final int CSR_NOT_CONFIGURED;
    public static final int CSR_OBTAINED;
    public static final int CSR_OBTAINING;
    public static final int CSR_RETRIEVING_AUTH;
    public static final int CSR_TITLE;
    public static final int CURRENT_CHAPTER = 2131689718;
    public static final int CURRENT_DOSSIER = 2131689719;
    public static final int CURRENT_PAGE = 2131689720;
    public static final int CUSTOM = 2131689721;
    public static final int DATABASE;
    public static final int DATA_NOT_AVAILABLE_MESSAGE;
    public static final int DATA_NOT_AVAILABLE_TITLE;
    public static final int DATA_SET_IS_MISSING_EMAIL_SUBJECT = 2131689725;
    public static final int DATA_SET_RELATIVE_ERROR_MESSAGE;
    public static final int DATE_ADDED = 2131689727;
    public static final int DATE_UPDATED = 2131689728;
    public static final int DATE_VIEWED = 2131689729;
    public static final int DAYS;
    public static final int DAYS_AGO = 2131689731;
    public static final int DAY_AGO;
    public static final int DEBUG;
    public static final int DECIMAL_NOT_ALLOWED;
    public static final int DEFAULT_AUTHENTICATION;
    public static final int DEFAULT_PROJECT_AUTHENTICATION = 2131689736;
    public static final int DEFAULT_SERVER_AUTHENTICATION = 2131689737;
    public static final int DELETE;
    public static final int DELETED_ITEMS = 2131689739;
    public static final int DELETE_ALL_CAPITAL;
    public static final int DELETE_ALL_DOSSIER_QUESTION;
    public static final int DELETE_ALL_DOWNLOADED_FILES_QUESTION = 2131689742;
    public static final int DELETE_DOCUMENTS_WHEN_EXIT = 2131689743;
    public static final int DELETE_DOSSIER;
    public static final int DELETE_FAILED_DESCRIPTION;
    public static final int DELETE_FAILED_SUCCESS_COUNT;
    public static final int DELETE_FAILED_TITLE;
    public static final int DELETE_LIBRARY_CAPITAL = 2131689748;
    public static final int DELETE_MOBILE_SERVER = 2131689749;
    public static final int DELETE_MSTR_CLEAR_WARNING_MESSAGE = 2131689750;
    public static final int DELETE_MSTR_WARINING_MESSAGE = 2131689751;
    public static final int DELETE_PROJECT = 2131689752;
    public static final int DELETE_THIS_LIBRARY;
    public static final int DEMO_LIBRARY = 2131689754;
    public static final int DISCARD;
    public static final int DISCARD_CONFIRMATION;
    public static final int DOCUMENT_FILE = 2131689757;
    public static final int DOCUMENT_NOT_ADDED_TO_LIBRARY;
    public static final int DOCUMENT_NOT_MATCH_LOGIN_USER;
    public static final int DOCUMENT_TYPE;
    /**
     * The name keeps its mixed-case spelling as declared. Any code that refers to this field must
     * use exactly DOC_NEEDs_SCALE_DOWN_MSG, because Java names are case-sensitive.
     */
    public static final int DOC_NEEDs_SCALE_DOWN_MSG;
    public static final int DOC_NOT_SUPPORTED_MSG = 2131689762;
    public static final int DONE;
    public static final int DONE_IN_CAPITAL;
    public static final int DONOT_ALLOW = 2131689765;
    public static final int DOSSIER = 2131689766;
    public static final int DOSSIER_ATTRIBUTE_IN;
    /**
     * DOSSIER_BY comes 294 declarations after ADDRESS, and its value, 2131689768, is exactly 294
     * higher than 2131689474. So every literal between them keeps the one-per-declaration step.
     * DOSSIER_BY is also the largest literal here and stays below Integer.MAX_VALUE (2147483647),
     * so each literal fits in an int without overflow.
     */
    public static final int DOSSIER_BY = 2131689768;
}
