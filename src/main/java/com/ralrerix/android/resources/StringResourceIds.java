/*
 * Holds named int identifiers for string resources as public static final fields of a single final
 * class that has no methods and no instance state. A field gets its value in one of three ways: an
 * int literal on its declaration, a literal assigned to a blank final inside the static
 * initializer at the end of the class, or a read of a field of R.string. None of these fields
 * reads another, so the only ordering that matters is the one Java imposes: each blank final must
 * be assigned exactly once before class initialization ends. Callers can read the values but
 * cannot change them.
 */
package com.ralrerix.android.resources;

import com.ralrerix.android.R;

/**
 * Marked final, so no subclass can be declared. Every member is a static int, so code reaches a
 * value through the class name, as in StringResourceIds.ABOUT. No constructor is declared, so Java
 * supplies a default one, and an instance would hold no fields of its own.
 */
public final class StringResourceIds {
    /**
     * A blank final: it has no initializer here, so the static block at the end must assign it
     * exactly once, here to 2131689472, the smallest literal in the class. Leaving out that
     * assignment, or adding a second one, stops compilation. Because it is not a constant
     * variable, other classes read its value from this class at run time, and the first such read
     * triggers class initialization. It cannot be used as a switch case label.
     */
    public static final int ABOUT;
    public static final int ADDED;
    /**
     * A literal initializer makes this a constant variable. javac copies 2131689474 into each
     * class that reads it, so a changed value reaches those classes only when they are recompiled,
     * and reading it does not initialize this class. Fields of this kind can serve as switch case
     * labels or annotation values, unlike the blank finals around them.
     */
    public static final int ADDRESS = 2131689474;
    public static final int ADD_A_MESSAGE = 2131689475;
    /**
     * The two initialization styles share one interleaved sequence. This blank final gets
     * 2131689476 in the static block, which falls between ADD_A_MESSAGE (2131689475) and
     * ADD_COMMENT (2131689477), both written inline. To check whether a number is already in use,
     * search both the declarations and the static block.
     */
    public static final int ADD_CAPITAL;
    public static final int ADD_COMMENT = 2131689477;
    public static final int ADD_NEW_LIBRARY_CAPITAL = 2131689478;
    public static final int ADD_NEW_PROJECT;
    public static final int ADD_NEW_SERVER;
    public static final int ADD_PHOTO;
    public static final int ADD_SERVER_ERROR_MESSAGE;
    public static final int ADD_TO_GROUP;
    /**
     * The base entry is written inline as 2131689484. Its two message variants below are blank
     * finals that the static block sets to 2131689485 and 2131689486, so one logical group is
     * spread across two distant places in the class.
     */
    public static final int ADD_TO_LIBRARY = 2131689484;
    public static final int ADD_TO_LIBRARY_FAIL_MESSAGE;
    public static final int ADD_TO_LIBRARY_SUCCESS_MESSAGE;
    public static final int ADVANCED = 2131689487;
    public static final int ADVANCED_SETTINGS;
    public static final int ALL;
    /**
     * This run shows the ordering the numbers follow: ALL gets 2131689489, ALL_CATEGORY_TITLE
     * 2131689490, ALL_DOSSIERS 2131689491, ALL_ELEMENT 2131689492, and ALWAYS_ADD 2131689494.
     * Values rise with the character order of the names.
     */
    public static final int ALL_CATEGORY_TITLE = 2131689490;
    public static final int ALL_DOSSIERS = 2131689491;
    public static final int ALL_ELEMENT;
    public static final int ALL_VISUALIZATIONS_TOGETHER;
    public static final int ALWAYS_ADD = 2131689494;
    public static final int ALWAYS_ADD_TO_LIBRARY_MESSAGE = 2131689495;
    /**
     * Despite its name, this field holds an int identifier, 2131689496, and not URL text. Code
     * that needs the text must resolve the id through the Android resource API, for example
     * Context.getString(int).
     */
    public static final int ANDROID_HELP_URL = 2131689496;
    public static final int ANNOTATIONS = 2131689497;
    public static final int ANNOTATION_ADD_DRAWING = 2131689498;
    public static final int ANNOTATION_CHANGE_COLOR = 2131689499;
    /**
     * The static block assigns 2131689500 here, which sits between ANNOTATION_CHANGE_COLOR
     * (2131689499) and ANNOTATION_WELCOME_PAGE_EDIT_COMMENT (2131689501), both inline. A run of
     * neighbouring values can therefore mix both styles.
     */
    public static final int ANNOTATION_DISABLE_WELCOME_PAGE;
    public static final int ANNOTATION_WELCOME_PAGE_EDIT_COMMENT = 2131689501;
    public static final int ANNOTATION_WELCOME_PAGE_EDIT_FREEHAND_DRAWING = 2131689502;
    public static final int ANNOTATION_WELCOME_PAGE_HOW_TO_ADD = 2131689503;
    public static final int ANNOTATION_WELCOME_PAGE_READY_FOR_SHARE = 2131689504;
    public static final int ANNOTATION_WELCOME_PAGE_START_ANNOTATION = 2131689505;
    public static final int ANONYMOUS;
    public static final int ANSWER_REQUIRED;
    /**
     * Gets 2131689508, one more than ANSWER_REQUIRED (2131689507). In ASCII the underscore (95)
     * comes after every capital letter, including 'S' (83), so "AN_" sorts after "ANS". Names with
     * an underscore earlier in them come later in this numbering.
     */
    public static final int AN_INTEGER_VALUE;
    public static final int APPLICATION_ERROR;
    public static final int APPLICATION_OFFLINE_ERROR;
    public static final int APPLICATION_RESTORED_TO_ORIGINAL_CONFIGURATION = 2131689511;
    public static final int APPLY_NOW;
    public static final int APP_BADGE = 2131689513;
    public static final int APP_SETTINGS = 2131689514;
    public static final int AREA_MAP_IS_NOT_SUPPORTED;
    public static final int ATLEAST_CHARACTER;
    /**
     * The three ATLEAST_ONE_ entries are inline literals, 2131689517 to 2131689519. Their
     * neighbour ATLEAST_CHARACTER is a blank final that gets 2131689516, one below the run.
     */
    public static final int ATLEAST_ONE_CAPITAL_LETTER = 2131689517;
    public static final int ATLEAST_ONE_NUMERIC_CHARACTER = 2131689518;
    public static final int ATLEAST_ONE_SPECIAL_CHARACTER = 2131689519;
    public static final int AUTHENTICATION_COLLABORATION_PRIVILEGE;
    public static final int AUTHENTICATION_FAILURE;
    /**
     * Numbered siblings need not share an initialization style. The _1 entry is written here as
     * 2131689522, while _2 gets 2131689523 in the static block. Renumbering the pair therefore
     * means editing two distant lines.
     */
    public static final int AUTHENTICATION_NEED_PERMISSION_1 = 2131689522;
    public static final int AUTHENTICATION_NEED_PERMISSION_2;
    public static final int AUTHENTICATION_NEED_PRIVILEGE;
    public static final int AUTHENTICATION_NEED_PRIVILEGE_1;
    public static final int AUTHENTICATION_NEED_PRIVILEGE_2;
    public static final int AUTHENTICATION_USE_MOBILE;
    /**
     * AUTHOR, AUTHOR_ALL_CAPS and AUTHOR_LOWERCASE hold three separate ids, 2131689528 to
     * 2131689530. Choosing one over another selects a different resource; it does not change the
     * letter case of the same string.
     */
    public static final int AUTHOR = 2131689528;
    public static final int AUTHOR_ALL_CAPS = 2131689529;
    public static final int AUTHOR_LOWERCASE = 2131689530;
    public static final int AUTH_REQUIRED_TO_PROCEED;
    public static final int AUTO = 2131689532;
    public static final int AUTOMATICALLY_ADD_TO_LIBRARY = 2131689533;
    /**
     * Gets 2131689534, right after AUTOMATICALLY_ADD_TO_LIBRARY (2131689533) and not near ABOUT.
     * The underscore after 'A' sorts after 'U', which places this entry and A_NUMERIC_VALUE and
     * A_TO_Z (2131689535 and 2131689536) at the end of the A names.
     */
    public static final int A_DATE_OR_TIME_VALUE;
    public static final int A_NUMERIC_VALUE;
    public static final int A_TO_Z;
    public static final int BACK = 2131689537;
    public static final int BACKGROUND_SYNCING;
    public static final int BADGE_APP_NAME;
    /**
     * Written inline as 2131689540, while BADGE_APP_NAME directly above is a blank final set to
     * 2131689539. Only this caps variant is a constant variable usable in a switch.
     */
    public static final int BADGE_APP_NAME_ALL_CAPS = 2131689540;
    public static final int BADGE_AUTHENTICATION_ERROR;
    public static final int BADGE_INSTALLATION_ALERT_MESSAGE;
    public static final int BADGE_IS_NOT_INSTALLED_GOOGLE;
    public static final int BADGE_LOGIN = 2131689544;
    public static final int BADGE_SECTION_SUBTITLE_LOGIN_SESSION = 2131689545;
    /**
     * Four blank finals assigned 2131689546 to 2131689549 in the static block, in the same order
     * as declared here.
     */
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
    /**
     * CALENDAR_LAST through CALENDAR_SELECTION_NOT_BETWEEN are eleven blank finals set to
     * 2131689562 through 2131689572. CALENDAR_TODAY interrupts the run with its inline 2131689573,
     * and the two label fields after it continue at 2131689574 and 2131689575.
     */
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
    /**
     * CANCEL (2131689577), CANCEL_BUTTON (2131689578), CANCEL_UPPERCASE (2131689579) and
     * CAPITAL_CANCEL (2131689585) are distinct fields with distinct values. Swapping one for
     * another shows a different resource.
     */
    public static final int CANCEL;
    public static final int CANCEL_BUTTON;
    public static final int CANCEL_UPPERCASE;
    public static final int CANNOT_SHARE_MESSAGE = 2131689580;
    public static final int CANVAS_RENDERING_FAILED = 2131689581;
    public static final int CAN_ADD_SOME_AT_MOST;
    /**
     * The ordering rule explains this cluster: CANNOT_SHARE_MESSAGE 2131689580,
     * CANVAS_RENDERING_FAILED 2131689581, CAN_ADD_SOME_AT_MOST 2131689582, and this field at
     * 2131689583. "CANN" and "CANV" sort before "CAN_".
     */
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
    public static final int CERTIFIER;
    public static final int CHANGE_LIBRARY;
    public static final int CHANGE_LIBRARY_CAPITAL = 2131689600;
    public static final int CHANGE_PAGEBY = 2131689601;
    /**
     * Thirteen CHANGE_PASSWORD fields take 2131689602 through 2131689614. All are inline except
     * CHANGE_PASSWORD_ERROR_MESSAGE, so only that one is read at run time from the initialized
     * class.
     */
    public static final int CHANGE_PASSWORD = 2131689602;
    public static final int CHANGE_PASSWORD_CANCEL_BUTTON_TITLE = 2131689603;
    public static final int CHANGE_PASSWORD_CONFIRM_PASSWORD = 2131689604;
    public static final int CHANGE_PASSWORD_CONFIRM_PASSWORD_DEFAULT = 2131689605;
    /**
     * Assigned 2131689606 in the static block, between CHANGE_PASSWORD_CONFIRM_PASSWORD_DEFAULT
     * (2131689605) and CHANGE_PASSWORD_FOOTER_VALUE (2131689607), both of which are inline.
     */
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
    /**
     * CLEAR_ALL_IN_CAPITAL gets 2131689624 from the static block, and CLEAR_ALL_UPPERCASE is
     * written inline as 2131689625. These are two separate identifiers despite their similar
     * names. The lowercase field clear further down is a third one, because Java names are
     * case-sensitive.
     */
    public static final int CLEAR_ALL_IN_CAPITAL;
    public static final int CLEAR_ALL_UPPERCASE = 2131689625;
    public static final int CLEAR_CACHED_DATA;
    /**
     * These six CLEAR_CACHES and CLEAR_FILES settings are inline literals from 2131689627 to
     * 2131689633. The _HINT entries follow their base names directly, for example
     * CLEAR_FILES_ON_CLOSE 2131689630 and its hint 2131689631.
     */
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
    /**
     * The eighteen COLLAB_NOTIFICATION fields through COLLAB_NOTIFICATION_DOSSIER_DEFAULT_NAME are
     * all blank finals, assigned the contiguous values 2131689647 to 2131689664 in the same order
     * as declared here.
     */
    public static final int COLLAB_NOTIFICATION_DISCUSSION_COMMENT;
    public static final int COLLAB_NOTIFICATION_DISCUSSION_COMMENT_DEFAULT;
    public static final int COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_DELETE;
    public static final int COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_JOIN;
    public static final int COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_LEAVE;
    /**
     * Singular and plural forms are separate ids. DEFAULT_NAME_MUTED_NEW_MESSAGE is 2131689652 and
     * DEFAULT_NAME_MUTED_NEW_MESSAGES is 2131689653. The caller chooses the field; no count is
     * applied here.
     */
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
    /**
     * COMMENTS (2131689667) comes before COMMENT_IS_NOT_EXISTED (2131689668) because 'S' sorts
     * before '_'. COMMENT_LESS and COMMENT_MORE after them are blank finals set to 2131689669 and
     * 2131689670.
     */
    public static final int COMMENTS = 2131689667;
    public static final int COMMENT_IS_NOT_EXISTED = 2131689668;
    public static final int COMMENT_LESS;
    public static final int COMMENT_MORE;
    public static final int COMPATIBILITY_ERROR_DETAILS;
    public static final int COMPLETION_TIME = 2131689672;
    public static final int CONDITION = 2131689673;
    /**
     * Eleven blank finals from CONFIGURATION_LINK to CONFIRM_MOVE_TO_GROUP take 2131689674 to
     * 2131689684. The CONFIGURATION_ names (up to 2131689679) come before CONFIG_DEVICE_MISMATCH
     * (2131689680) because 'U' sorts before '_'.
     */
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
    /**
     * Twelve connection-related blank finals, 2131689687 to 2131689698, form an unbroken run in
     * the static block. CONFIRM_YOUR_PASSWORD, written inline just above, holds 2131689686.
     */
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
    /**
     * CONTACT_ADMINISTRATOR (2131689700, inline) falls between CONTACT_ADMIN (2131689699) and
     * CONTACT_ADMIN_IN_CAPITAL (2131689701), because the letter 'I' sorts before '_'.
     */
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
    /**
     * Seven uppercase CSR_ blank finals take 2131689711 to 2131689717. The lowercase csr_text_
     * fields further down are a separate set with values from 2131690860.
     */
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
    /**
     * DATABASE gets 2131689722 and DATA_NOT_AVAILABLE_MESSAGE gets 2131689723. "DATAB" sorts
     * before "DATA_" because 'B' comes before the underscore.
     */
    public static final int DATABASE;
    public static final int DATA_NOT_AVAILABLE_MESSAGE;
    public static final int DATA_NOT_AVAILABLE_TITLE;
    public static final int DATA_SET_IS_MISSING_EMAIL_SUBJECT = 2131689725;
    public static final int DATA_SET_RELATIVE_ERROR_MESSAGE;
    public static final int DATE_ADDED = 2131689727;
    public static final int DATE_UPDATED = 2131689728;
    public static final int DATE_VIEWED = 2131689729;
    /**
     * DAYS (2131689730), DAYS_AGO (2131689731, inline) and DAY_AGO (2131689732) are three distinct
     * ids. The plural forms come first because 'S' sorts before '_'.
     */
    public static final int DAYS;
    public static final int DAYS_AGO = 2131689731;
    public static final int DAY_AGO;
    /**
     * Set to 2131689733. The lowercase field debug further down is a different field with its own
     * value, 2131690866.
     */
    public static final int DEBUG;
    public static final int DECIMAL_NOT_ALLOWED;
    public static final int DEFAULT_AUTHENTICATION;
    /**
     * DEFAULT_AUTHENTICATION is a blank final set to 2131689735. Its project and server variants
     * here are inline literals 2131689736 and 2131689737, apart from PROJECT_AUTHENTICATION and
     * SERVER_AUTHENTICATION, which are declared elsewhere in the class.
     */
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
     * The mixed-case name is used exactly as written. Java identifiers are case-sensitive, so
     * references must spell DOC_NEEDs_SCALE_DOWN_MSG with the lowercase s. Its value is
     * 2131689761.
     */
    public static final int DOC_NEEDs_SCALE_DOWN_MSG;
    public static final int DOC_NOT_SUPPORTED_MSG = 2131689762;
    public static final int DONE;
    public static final int DONE_IN_CAPITAL;
    public static final int DONOT_ALLOW = 2131689765;
    public static final int DOSSIER = 2131689766;
    public static final int DOSSIER_ATTRIBUTE_IN;
    public static final int DOSSIER_BY = 2131689768;

    // String resource identifier constants for dossiers, downloads, PDF export, errors and related messages.
    public static final int DOSSIER_CATEGORY_DEFAULT = 2131689769;
    public static final int DOSSIER_CHAPTER_IN;
    public static final int DOSSIER_CLEAR_DATA_WARNING;
    public static final int DOSSIER_DELETED_ERROR_MESSAGE = 2131689772;
    public static final int DOSSIER_DELETE_SELECTED_DOSSIERS_QUESTION = 2131689773;
    /**
     * The DOSSIER_DELETE_SELECTED fields run 2131689773 to 2131689777. The first and last are
     * inline, and the middle three come from the static block.
     */
    public static final int DOSSIER_DELETE_SELECTED_DOWNLOADED_QUESTION;
    public static final int DOSSIER_DELETE_SELECTED_FILE;
    public static final int DOSSIER_DELETE_SELECTED_FILES_QUESTION;
    public static final int DOSSIER_DELETE_SELECTED_RSD_QUESTION = 2131689777;
    public static final int DOSSIER_FOLDERS = 2131689778;
    /**
     * The NONE_DETAIL and NONE_INFO1 to NONE_INFO3 entries are inline, 2131689780 to 2131689783.
     * DOSSIER_LIBRARY_NONE_TITLE is a blank final set to 2131689785.
     */
    public static final int DOSSIER_LIBRARY_NONE_DETAIL = 2131689780;
    public static final int DOSSIER_LIBRARY_NONE_INFO1 = 2131689781;
    public static final int DOSSIER_LIBRARY_NONE_INFO2 = 2131689782;
    public static final int DOSSIER_LIBRARY_NONE_INFO3 = 2131689783;
    public static final int DOSSIER_LIBRARY_NONE_TITLE;
    /**
     * Four blank finals assigned 2131689786 to 2131689789. The value order is DOWNLOAD, EXECUTE,
     * PREPARING, RENDER, which is alphabetical and need not match any sequence in which a caller
     * uses them.
     */
    public static final int DOSSIER_LOADING_DOWNLOAD;
    public static final int DOSSIER_LOADING_EXECUTE;
    public static final int DOSSIER_LOADING_PREPARING;
    public static final int DOSSIER_LOADING_RENDER;
    public static final int DOSSIER_LOGGING_EMPTY = 2131689790;
    public static final int DOSSIER_LOG_CLEAR_WARNING;
    public static final int DOSSIER_LOG_EMAIL_NEW_TITLE;
    /**
     * Only this one of the four DOSSIER_LOG_ fields is inline (2131689793). The lowercase
     * dossier_log_email (2131690890) is an unrelated field with a similar name.
     */
    public static final int DOSSIER_LOG_EMAIL_TITLE = 2131689793;
    public static final int DOSSIER_LOG_EMAIL_TOAST;
    public static final int DOSSIER_METRIC_IN;
    public static final int DOSSIER_NAME = 2131689796;
    public static final int DOSSIER_NOT_FOUND = 2131689797;
    public static final int DOSSIER_NOT_FOUND_MESSAGE = 2131689798;
    public static final int DOSSIER_NOT_SUPPORTED_MSG;
    public static final int DOSSIER_NO_CONTENT = 2131689800;
    public static final int DOSSIER_NO_CONTENT_SUBINFO = 2131689801;
    /**
     * DOSSIER_NO_DOWNLOADS_FILES (2131689802) and DOSSIER_NO_DOWNLOAD_FILES_SUBINFO (2131689803)
     * differ in the plural S. Each must be referenced with its own spelling.
     */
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
    /**
     * DOSSIER_OPTIONS is inline at 2131689812. This _1 variant is a blank final set to 2131689813.
     */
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
     * DOWNLOADED (2131689827, blank final) comes before DOWNLOADING (2131689828) and
     * DOWNLOADING_LOWERCASE (2131689829), both inline.
     */
    public static final int DOWNLOADING = 2131689828;
    public static final int DOWNLOADING_LOWERCASE = 2131689829;
    public static final int DOWNLOADS_CATEGORY_TITLE;
    public static final int DOWNLOAD_BADGE = 2131689831;
    /**
     * In each MSTR/PDF pair the MSTR entry has the lower number, for example the FAIL pair at
     * 2131689832 and 2131689833, because 'M' sorts before 'P'.
     */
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
    /**
     * TOO_FEW is inline at 2131689853 and TOO_MANY is a blank final at 2131689854, so only the
     * first can appear as a switch case label.
     */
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
    /**
     * ERROR through ERROR_TOO_MANY_CELLS_IN_DOCUMENT are ten blank finals set to 2131689867
     * through 2131689876.
     */
    public static final int ERROR;
    public static final int ERRORS;
    public static final int ERROR_CODE;
    public static final int ERROR_CUSTOM_WIDGET_PLUGIN_MISSING_ANDROID;
    public static final int ERROR_DETAILS;
    public static final int ERROR_DIALOG_TITLE;
    public static final int ERROR_ITEM_NOT_FOUND;
    public static final int ERROR_MESSAGE;
    public static final int ERROR_SESSION_EXPIRED;
    public static final int ERROR_TOO_MANY_CELLS_IN_DOCUMENT;
    /**
     * The ERR_ names (2131689877 to 2131689882) follow all the ERROR names because 'O' sorts
     * before '_'. Three of them are inline, from 2131689878 to 2131689879 and 2131689881.
     */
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
    /**
     * EXPORTED is a blank final at 2131689890. EXPORTING (2131689891) and EXPORTING_LOWERCASE
     * (2131689892) are inline.
     */
    public static final int EXPORTING = 2131689891;
    public static final int EXPORTING_LOWERCASE = 2131689892;
    public static final int EXPORT_INDIVIDUAL_VISUALIZATION = 2131689893;
    public static final int EXPORT_INDIVIDUAL_VISUALIZATIONS_DESCRIPTION = 2131689894;
    /**
     * The EXPORT_PDF_ fields alternate between styles. ALLOW_PAGINATION (2131689895) and CHAPTER
     * (2131689896) are blank finals, while CONTENTS and CONTENT_SETTING (2131689897 and
     * 2131689898) are inline.
     */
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
     * E_MAIL (2131689924, inline) follows EXTENT_COLUMNS_OVER_PAGES (2131689923), because "E_"
     * sorts after every "EX" name. It is unrelated to the EMAIL_ fields at 2131689855 to
     * 2131689857.
     */
    public static final int E_MAIL = 2131689924;
    public static final int FACEBOOK_AUTHENTICATION_ERROR;
    /**
     * FAILED (2131689926) and the FAILED_ names up to 2131689930 come before
     * FAIL_MORE_THAN_THREE_TIMES (2131689931), because "FAILE" sorts before "FAIL_".
     */
    public static final int FAILED;
    public static final int FAILED_INVITE_USER_INFO;
    public static final int FAILED_TO_CONNECT_SERVER;
    public static final int FAILED_TO_LOAD_USERS;
    public static final int FAILED_TO_LOGIN_X;
    public static final int FAIL_MORE_THAN_THREE_TIMES;
    /**
     * The sixteen FAIL_TO_ blank finals are assigned the unbroken run 2131689932 to 2131689947, in
     * the order they are declared.
     */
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
    /**
     * GREATER and LESS are a pair of blank finals, 2131689956 and 2131689957.
     */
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
    /**
     * The result pair splits across styles. FAILED is a blank final set to 2131689978, and SUCCESS
     * is written inline as 2131689979.
     */
    public static final int GET_DOSSIER_LIBRARY_FAILED;
    public static final int GET_DOSSIER_LIBRARY_SUCCESS = 2131689979;
    public static final int GET_IN_TOUCH = 2131689980;
    public static final int GOT_IT_IN_CAPITAL;
    public static final int GO_TO_SETTINGS_IN_CAPITAL;
    /**
     * Color names get their ids in different ways. GREEN (2131689983), BLUE (2131689553) and
     * YELLOW (2131690770) are inline literals, while RED reads R.string.red.
     */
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
    /**
     * The eight HEATMAP_ literals cross a decimal boundary. HEATMAP_RTDC is 2131689999 and
     * HEATMAP_RTSC is 2131690000. These are plain consecutive ints, and the boundary has no
     * effect.
     */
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
    /**
     * HOURS_AGO (2131690008, inline) and HOUR_AGO (2131690009, blank final) follow the same
     * plural-before-singular order as DAYS_AGO and DAY_AGO.
     */
    public static final int HOURS_AGO = 2131690008;
    public static final int HOUR_AGO;
    public static final int IG_CANCEL_BUTTON_TEXT = 2131690010;
    /**
     * Five inline IMAGELAYOUT_ ids, 2131690011 to 2131690015. The FORMAT1 to FORMAT3 names have no
     * underscore before the digit.
     */
    public static final int IMAGELAYOUT_BACKGROUNDIMAGE_NOT_FOUND = 2131690011;
    public static final int IMAGELAYOUT_HTML_FILE_NOT_FOUNDED = 2131690012;
    public static final int IMAGELAYOUT_INVALID_DATESET_FORMAT1 = 2131690013;
    public static final int IMAGELAYOUT_INVALID_DATESET_FORMAT2 = 2131690014;
    public static final int IMAGELAYOUT_INVALID_DATESET_FORMAT3 = 2131690015;
    public static final int INCLUDE = 2131690016;
    public static final int INCLUDE_BOOKMARK;
    /**
     * INCORRECT_PASSWORD (2131690018), INVALID_PASSWORD (2131690033), PASSWORD_INVALID
     * (2131690365) and PASSWORD_DID_NOT_MATCH (2131690362) are distinct ids. A similar name does
     * not mean the same resource.
     */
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
    /**
     * This inline field is 2131690036. Its sibling INVITED_YOU_TO_LOOK_AT_THE_DOSSIER is a blank
     * final set to 2131690037.
     */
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
    /**
     * Written inline as 2131690047, while the paired PORTRAIT field reads R.string.portrait. Only
     * LANDSCAPE is a plain number in this class.
     */
    public static final int LANDSCAPE = 2131690047;
    /**
     * Ten blank finals, 2131690048 to 2131690057: five LAST_1_ fields, then five LAST_N_ fields.
     * This group spells LAST_N_MONTH, while the matching NEXT_N_ group spells NEXT_N_MONTHS, so
     * references must use each spelling exactly.
     */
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
    /**
     * Inline at 2131690058, after LAST_N_YEARS (2131690057), because 'N' sorts before 'T' in
     * "LAST_".
     */
    public static final int LAST_TIMESTAMP = 2131690058;
    public static final int LATER;
    public static final int LDAP;
    public static final int LDAP_NOT_SUPPORTED;
    public static final int LEARN_MORE;
    public static final int LEARN_MORE_URL = 2131690063;
    /**
     * LEGAL is a blank final set to 2131690064. LEGAL_1 to LEGAL_3 are inline at 2131690065 to
     * 2131690067.
     */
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
     * Inline at 2131690073. LIBRARY_NOT_CONNECTED (2131690074) and LIBRARY_NO_RESULTS_MSG
     * (2131690075) follow it, ordered by the character after "NO": 'R', then 'T', then '_'.
     */
    public static final int LIBRARY_NORESULTS = 2131690073;

    // This file is an excerpt of a larger class of string resource identifiers. This part declares
    // a run of public constants for library, login, location, PDF, notification and operator strings.
    // It uses no members from the other parts.
    public static final int LIBRARY_NOT_CONNECTED;

    /**
     * Distinct from LIBRARY_NORESULTS (2131690073) and from LIBRARY_SEARCH_NO_RESULTS
     * (2131690082), despite the similar names.
     */
    public static final int LIBRARY_NO_RESULTS_MSG = 2131690075;

    public static final int LIBRARY_SEARCH_CLEAR_HISTORY = 2131690076;

    public static final int LIBRARY_SEARCH_FILTER_CLEAR_ALL = 2131690077;

    /**
     * The three FILTER_ blank finals take 2131690078 to 2131690080.
     * LIBRARY_SEARCH_FILTER_CLEAR_ALL is inline just above them at 2131690077.
     */
    public static final int LIBRARY_SEARCH_FILTER_LAST_UPDATE_TIME;

    public static final int LIBRARY_SEARCH_FILTER_OWNER;

    public static final int LIBRARY_SEARCH_FILTER_TYPE;

    public static final int LIBRARY_SEARCH_NO_CONNECTION_MSG = 2131690081;

    public static final int LIBRARY_SEARCH_NO_RESULTS = 2131690082;

    public static final int LIBRARY_SEARCH_NO_RESULTS_IN_YOUR_LIBRARY;

    public static final int LIBRARY_SEARCH_NO_RESULTS_SINCE_FILTERS = 2131690084;

    public static final int LIBRARY_SEARCH_RECENTLY_VIEWED = 2131690085;

    public static final int LIBRARY_SEARCH_RESULTS_FOUND_IN_YOUR_LIBRARY = 2131690086;

    public static final int LIBRARY_SEARCH_RESULTS_UPDATE_TIME = 2131690087;

    /**
     * The five SORT_BY_ fields take 2131690088 to 2131690092. LIBRARY_SEARCH_SORT_RELEVANCY is a
     * separate id at 2131690093, not another name for SORT_BY_RELEVANCY (2131690090).
     */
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
     * Inline at 2131690097. MOBILE_SERVERS (2131690164) is a different id.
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

    /**
     * Gets 2131690107, after LOADING_WITH_ELLIPSIS (2131690106), because "LOADI" sorts before
     * "LOAD_".
     */
    public static final int LOAD_HOME_SCREEN_FAIL;

    public static final int LOCATING;

    public static final int LOCATION;

    public static final int LOCATION_SERVICE_DISABLED_MSG;

    public static final int LOG;

    public static final int LOGGING;

    /**
     * LOGIN (2131690113) and LOG_IN (2131690123) are distinct blank finals ten apart.
     * LOG_IN_CAPITAL (2131690124) and LOGIN_WITH_BADGE_CAPITAL (2131690117) belong to the two
     * different families.
     */
    public static final int LOGIN;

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

    /**
     * One of the few inline values in the LOG_IN run, 2131690125. LOG_IN_REQUIRED_INFO next to it
     * comes from the static block as 2131690126.
     */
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

    /**
     * METRIC_OF_BULLET_OUT_OF_MAX_GRAPH_RANGE (2131690147) follows METRIC_NOT_BETWEEN
     * (2131690146). The nine MICROCHARTS_ literals, 2131690148 to 2131690156, come before
     * MICROCHART_TEMPLATE_REQUIREMENT (2131690157) because 'S' sorts before '_'.
     */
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

    /**
     * Its value, 2131690158, sits between MICROCHART_TEMPLATE_REQUIREMENT (2131690157) and MINUS
     * (2131690159), and it is declared in that slot. Here neither name order nor declaration
     * position tells you where a value lies; read the number.
     */
    public static final int RALRERIX_CLOUD_EXPRESS_INCORRECT_USER_NAME_OR_PASSWORD;

    public static final int MINUS;

    /**
     * MINUTES_AGO is inline at 2131690160, and MINUTE_AGO is a blank final at 2131690161.
     */
    public static final int MINUTES_AGO = 2131690160;

    public static final int MINUTE_AGO;

    public static final int MISSING_CERTIFICATE_ERROR;

    /**
     * MOBILE_SERVER (2131690163) and MOBILE_SERVERS (2131690164) are inline.
     * MOBILE_SERVER_NOT_REACHABLE (2131690165) is a blank final. PATH and PORT continue inline at
     * 2131690166 and 2131690167.
     */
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

    /**
     * SESSIONLOST_OK (2131690184) and SESSIONLOST_OKCLOSE (2131690185) are inline.
     * MSG_UNREAD_COUNT comes from the static block as 2131690186.
     */
    public static final int MSG_SESSIONLOST_OK = 2131690184;

    public static final int MSG_SESSIONLOST_OKCLOSE = 2131690185;

    public static final int MSG_UNREAD_COUNT;

    public static final int MSTR_DOWNLOAD_FINISH = 2131690187;

    public static final int MSTR_FILE = 2131690188;

    public static final int MSTR_FILES = 2131690189;

    public static final int MSTR_SELECTED = 2131690190;

    /**
     * Set to 2131690191. Its siblings QTD (2131690448) and YTD (2131690779) are declared far apart
     * because they are placed by name.
     */
    public static final int MTD;

    public static final int MULTIMEDIA_DOWNLOAD_FAILED;

    /**
     * The name is used as spelled. It sorts after MULTIMEDIA_DOWNLOAD_FAILED ('I' after 'D'),
     * which gives 2131690193 after 2131690192.
     */
    public static final int MULTIMEIDA_ERR_TEMPLATE;

    /**
     * MULTIPLE_SHARE_BODY and SUBJECT (2131690194 and 2131690195) come before MULTI_SELECT
     * (2131690196), because 'P' sorts before '_'.
     */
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

    /**
     * Holds the resource identifier 2131690208, not a number of seconds. A timeout value would
     * have to come from the string this id resolves to.
     */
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

    /**
     * NO (2131690226) comes before NOTIFICATIONS (2131690227), which comes before
     * NOTIFICATION_ACCEPT (2131690228). A shorter prefix sorts first, and 'S' sorts before '_'.
     */
    public static final int NO;

    public static final int NOTIFICATIONS;

    public static final int NOTIFICATION_ACCEPT;

    public static final int NOTIFICATION_ADD_TO_LIBRARY;

    /**
     * NOTIFICATION_DELETE_ALL is inline at 2131690230. The three NOTIFICATION_ERROR_ blank finals
     * get 2131690233, 2131690235 and 2131690236, so the values in this group are not consecutive.
     */
    public static final int NOTIFICATION_DELETE_ALL = 2131690230;

    public static final int NOTIFICATION_ERROR_ALL_DELETED_WITH_PROMPT;

    public static final int NOTIFICATION_ERROR_MULTI_DELETED;

    public static final int NOTIFICATION_ERROR_ONE_DELETED;

    public static final int NOTIFICATION_IGNORE = 2131690240;

    public static final int NOTIFICATION_SETTING = 2131690241;

    public static final int NOTIFY_POOR_CONNECTION_QUALITY = 2131690242;

    /**
     * The NOT_ names, 2131690243 to 2131690251, come before all NO_ names, which start at
     * 2131690252, because 'T' sorts before '_'.
     */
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
     * N_OF_N (2131690291) and N_RESULTS_FOUND (2131690292) come after the NUM_ names, because "N_"
     * sorts after "NU".
     */
    public static final int N_OF_N;

    public static final int N_RESULTS_FOUND;

    public static final int OBJECT_NOT_FOUND_DES;

    public static final int OBJECT_X_NOT_FOUND;

    /**
     * OFF (2131690295) precedes the OFFLINE_ names. Among those, OFFLINE_INDICATOR_TEXT,
     * OFFLINE_MODE and OFFLINE_TRANSACTION are inline (2131690296 to 2131690298), and
     * OFFLINE_TRANSACTION_PENDING_WARNING is a blank final set to 2131690299.
     */
    public static final int OFF;

    public static final int OFFLINE_INDICATOR_TEXT = 2131690296;

    public static final int OFFLINE_MODE = 2131690297;

    public static final int OFFLINE_TRANSACTION = 2131690298;

    public static final int OFFLINE_TRANSACTION_PENDING_WARNING;

    public static final int OK;

    public static final int ON;

    /**
     * The onboarding ids alternate between styles. Each page's base SUBTITLE or TITLE is inline,
     * and its _NEW twin is the next number from the static block, for example page 1 subtitle
     * 2131690302 and its _NEW at 2131690303. The pattern runs through 2131690313.
     */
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

    /**
     * Fourteen OPERATOR_ blank finals, assigned 2131690324 to 2131690337 in the order declared
     * here.
     */
    public static final int OPERATOR_BETWEEN;

    public static final int OPERATOR_EQUALS;

    public static final int OPERATOR_GREATER;

    public static final int OPERATOR_GREATER_EQUAL;

    public static final int OPERATOR_HIGHEST;

    public static final int OPERATOR_IN;

    /**
     * OPERATOR_IS_NOT_NULL (2131690330) comes before OPERATOR_IS_NULL (2131690331), because 'O'
     * sorts before 'U' in the character after "IS_N".
     */
    public static final int OPERATOR_IS_NOT_NULL;

    public static final int OPERATOR_IS_NULL;

    public static final int OPERATOR_LESS;

    public static final int OPERATOR_LESS_EQUAL;

    public static final int OPERATOR_LOWEST;

    public static final int OPERATOR_NOT_BETWEEN;

    public static final int OPERATOR_NOT_EQUAL;

    public static final int OPERATOR_NOT_IN;

    public static final int OPTIONAL = 2131690338;

    public static final int OPTIONAL_BELOW = 2131690339;

    public static final int OR = 2131690340;

    public static final int ORIENTATION_PDF = 2131690341;

    public static final int OTHER_ERROR_MESSAGE;

    public static final int OTHER_ERROR_TITLE;

    public static final int OTHER_ITEMS;

    public static final int OTHER_ITEMS_NUM;

    /**
     * OWNED_BY (2131690346) and OWNER (2131690347) come from the static block. OWNER_LOWERCASE and
     * OWNER_UPPERCASE are inline at 2131690348 and 2131690349.
     */
    public static final int OWNED_BY;

    public static final int OWNER;

    public static final int OWNER_LOWERCASE = 2131690348;

    public static final int OWNER_UPPERCASE = 2131690349;

    public static final int PAGE = 2131690350;

    public static final int PAGE_CANNOT_LOAD_OFFLINE;

    public static final int PAGE_LOWERCASE = 2131690352;

    public static final int PAGE_NOT_FOUND_DES;

    public static final int PAGE_NUMS_IN_PDF_OPTIONS = 2131690354;

    public static final int PAGE_ORIENTATION = 2131690355;

    public static final int PAGE_SWIPE_REACH_FIRST_PAGE = 2131690356;

    public static final int PAGE_SWIPE_REACH_LAST_PAGE = 2131690357;

    public static final int PAGE_SWIPE_YOU_HAVE_ONLY_ONE_PAGE = 2131690358;

    /**
     * PASSWORD gets 2131690359. PASSWORDS_NOT_MATCH (2131690360) comes before PASSWORD_CHANGED
     * (2131690361), because 'S' sorts before '_'.
     */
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

    public static final int PDF_FILE = 2131690375;

    public static final int PDF_FILES = 2131690376;

    /**
     * PDF_OPTIONS is a blank final at 2131690377. The sub-options through PDF_OPTIONS_PAGES take
     * 2131690378 to 2131690386, with the four FILTER_SUMMARY_ variants (2131690381 to 2131690384)
     * assigned in the static block.
     */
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

    /**
     * The eleven paper-size fields are blank finals. The static block assigns A3 through STATEMENT
     * in name order, 2131690387 to 2131690398, which differs from the order they are declared in.
     * Since no assignment depends on another, that difference has no effect.
     */
    public static final int PDF_PAPER_A3;

    public static final int PDF_PAPER_A4;

    public static final int PDF_PAPER_A5;


    /*
     * Static integer identifiers of string resources. Fields declared without a
     * value here are assigned elsewhere in the class.
     */

	final static public int PDF_PAPER_LETTER;
	
	/**
	 * "final static public" carries the same modifiers as "public static final" above. Java does
	 * not care about modifier order, so fields declared in either style behave the same.
	 */
	final static public int PDF_PAPER_B4;
	
	final static public int PDF_PAPER_B5;
	
	final static public int PDF_PAPER_LEDGER;
	
	final static public int PDF_PAPER_LEGAL;
	
	final static public int PDF_PAPER_EXECUTIVE;
	
	final static public int PDF_PAPER_FOLIO;
	
	final static public int PDF_PAPER_STATEMENT;
	
	/**
	 * Reads R.string.pdf_export_page_size_title. The field name and the resource name differ, so
	 * searching for one will not find the other. Whether this counts as a compile-time constant
	 * depends on how R.string declares that field.
	 */
	final static public int PDF_PAPER_SIZE_TITLE = R.string.pdf_export_page_size_title;
	
	/**
	 * PDF_SHARE_EXISTING_FILE reads R.string.pdf_share_existing_file, while SHARE_EXISTING_PDF
	 * further down reads R.string.share_existing_pdf. They are two different R fields.
	 */
	final static public int PDF_SHARE_EXISTING_FILE = R.string.pdf_share_existing_file;
	
	final static public int PENDING;
	
	final static public int PENDING_TRANSACTION_SUCCESS;
	
	/**
	 * The static block assigns PERMISSION_STORAGE 2131690404 and PERMISSION_X_DENY 2131690405. The
	 * numbers follow name order even though X_DENY is declared first here.
	 */
	final static public int PERMISSION_CAMERA;
	
	final static public int PERMISSION_LOCATION;
	
	final static public int PERMISSION_X_DENY;
	
	final static public int PERMISSION_STORAGE;
	
	final static public int PHONE_NUMBER_DIGITS;
	
	final static public int PHONE_NUMBER_INVALID_CHARACTERS;
	
	/**
	 * PHOTO_UPLOADER_ATTRIBUTE_ERROR gets 2131690408 and PHOTO_UPLOAD_LIMIT_X gets 2131690409,
	 * because "UPLOADE" sorts before "UPLOAD_".
	 */
	final static public int PHOTO_UPLOAD_LIMIT_X;
	
	final static public int PHOTO_UPLOADER_ATTRIBUTE_ERROR;
	
	final static public int PICK_YOUR_OWN;
	
	/**
	 * Holds the resource id 2131690411, not a zoom factor. The same is true of
	 * userDefinedMaxPinchZoomFactor (2131691091) further down.
	 */
	final static public int PINCH_ZOOM_FACTOR;
	
	final static public int PLEASE_SELECT;
	
	final static public int PLEASE_SELECT_AN_ONLY_DOSSIER = R.string.please_select_an_only_dossier;
	
	final static public int PLEASE_SELECT_DOSSIER = R.string.please_select_dossier;
	
	final static public int PLEASE_SELECT_ELEMENTS_YOU_WANT_TO_RESTORE = R.string.please_select_elements_you_want_to_restore;
	
	final static public int PLEASE_ZOOM_IN;
	
	final static public int PLUS;
	
	final static public int PORT;
	
	/**
	 * Takes its value from R.string.portrait, so it follows the R class and is not a number
	 * written here. Its counterpart LANDSCAPE is a fixed literal.
	 */
	final static public int PORTRAIT = R.string.portrait;
	
	final static public int POST = R.string.post;
	
	final static public int PROCEED_BUTTON;
	
	final static public int PROCESSING;
	
	final static public int PROJECT;
	
	/**
	 * PROJECT_ID is a blank final set to 2131690435. The lowercase project_id further down is a
	 * separate field written inline as 2131691057.
	 */
	final static public int PROJECT_ID;
	
	final static public int PROJECTS = R.string.projects;
	
	final static public int PROJECT_AUTHENTICATION;
	
	final static public int PROJECT_NOT_FOUND_FOR_X;
	
	/**
	 * The nine PROJECT_DEFAULT_ and PROJECT_CREDENTIALS fields all read R.string. The parallel
	 * SERVER_DEFAULT_ group mixes R.string, inline literals and blank finals, and CHANGE_PASSWORD_
	 * is mostly inline. Changing one group does not update the others.
	 */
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
	
	/**
	 * The three PROMPT_LENGTH_ limits read R.string. The value-limit pair
	 * PROMPT_NO_LESS_THAN_VALUE and PROMPT_NO_MORE_THAN_VALUE are blank finals set to 2131690445
	 * and 2131690446.
	 */
	final static public int PROMPT_LENGTH_BETWEEN_VALUES = R.string.prompt_length_between_values;
	
	final static public int PROMPT_LENGTH_NO_LESS_THAN_VALUE = R.string.prompt_length_no_less_than_value;
	
	final static public int PROMPT_LENGTH_NO_MORE_THAN_VALUE = R.string.prompt_length_no_more_than_value;
	
	final static public int PROMPT_NO_LESS_THAN_VALUE;
	
	final static public int PROMPT_NO_MORE_THAN_VALUE;
	
	final static public int PROMPTS;
	
	final static public int PROMPT_GLOBAL_ERROR_MESSAGE;
	
	/**
	 * The missing space before '=' has no effect. This field reads
	 * R.string.prompt_require_data_type like its R-based neighbours.
	 */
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
	
	/**
	 * Reads R.string.red, unlike the other color fields, which are inline numbers.
	 */
	final static public int RED = R.string.red;
	
	final static public int REDO_SEARCH;
	
	final static public int REFRESH;
	
	final static public int REFRESH_ALL_CAPITAL = R.string.refresh_all_capital;
	
	/**
	 * A blank final set to 2131690453, which places it between RANK (2131690452) and
	 * RECALCULATE_DEFAULT (2131690454) even though it is declared among the REFRESH and REMAIN
	 * fields.
	 */
	final static public int REACH_LIMIT;	
	
	final static public int REMAIN_SIZE;
	
	final static public int REMAIN_PERCENT = R.string.remain_percent;
	
	final static public int REMEMBER_ME = R.string.remember_me;
	
	final static public int REMOVE_SPECIAL_CHAR = R.string.remove_special_char;
	
	final static public int REMOVE_FROM_FAVORITES;
	
	final static public int REMOVE_FROM_GROUP;
	
	/**
	 * The success message reads R.string.rename_dossier_success. RENAME_DOSSIER_FAILED and its two
	 * _ERROR_ variants are blank finals at 2131690473 to 2131690475.
	 */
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
	
	/**
	 * The four REQUEST_FOR_ fields use two styles. RUN_MOBILE reads R.string, while USE_MOBILE
	 * (2131690485), RUN_RSD (2131690484) and RUN_DOSSIER (2131690482) come from the static block.
	 */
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
	
	/**
	 * The static block assigns the ANNOTATION pair 2131690497 and 2131690498 and the
	 * SCREENSHOT_SHARING pair 2131690499 and 2131690500. This is the reverse of the order they are
	 * declared in.
	 */
	final static public int RSD_SCREENSHOT_SHARING_FAILED;
	
	final static public int RSD_SCREENSHOT_SHARING_UNSUPPORTED;
	
	final static public int RSD_ANNOTATION_FAILED;
	
	final static public int RSD_ANNOTATION_UNSUPPORTED;
	
	/**
	 * Declared after the RSD_ fields, yet RECENTS_CATEGORY_TITLE (2131690456), the two
	 * RECOMMENDATIONS_ fields (2131690457 and 2131690458) and RECONCILE (2131690459) have lower
	 * numbers. Declaration position does not set a value.
	 */
	final static public int RECENTS_CATEGORY_TITLE;
	
	final static public int RECOMMENDATIONS_NOT_SUPPORTED;
	
	final static public int RECOMMENDATIONS_OFFLINE_MESSAGE;
	
	final static public int RECONCILE;
	
	/**
	 * Reads R.string.SAML_Login, whose name mixes cases. The reference must match that spelling
	 * exactly.
	 */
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
	 * Declared among the SEARCH_ fields but assigned 2131690647 in the static block, next to
	 * THIS_FIELD_CONTAINS_INVALID_CHARACTERS (2131690646).
	 */
	final static public int THIS_FIELD_IS_REQUIRED;
	
	final static public int SEARCH_NO_MATCH;
	
	final static public int SECOND_AGO;
	
	final static public int SECURITY_SETTING = R.string.security_setting;
	
	final static public int SEE_ALL_RECOMMENDATIONS = R.string.see_all_recommendations;
	
	final static public int SELECT = R.string.select;
	
	/**
	 * SELECTED_NUMBER (2131690517) and SELECTED_NUM_IN_GROUP (2131690518) are blank finals.
	 * SELECTED and the SELECTOR_CALENDAR_ fields between them read R.string.
	 */
	final static public int SELECTED_NUMBER;
	
	final static public int SELECTED = R.string.selected;
	
	final static public int SELECT_ALL_IN_CAPITAL = R.string.select_all_in_capital;	
	
	final static public int SELECTOR_CALENDAR_FROM = R.string.selector_calendar_from;
	
	final static public int SELECTOR_CALENDAR_TO = R.string.selector_calendar_to;
	
	final static public int SELECTED_NUM_IN_GROUP;
	
	final static public int SELECT_A_PROJECT_TO_VIEW_CONTENTS = R.string.select_a_project_to_view_contents;
	
	/**
	 * SELECT_AN_END_DATE (2131690522) comes before SELECT_A_START_DATE (2131690524), because 'N'
	 * sorts before '_' after "SELECT_A".
	 */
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
	
	final static public int SERVER_DEFAULT_USERNAME;
	
	final static public int SERVER_DEFAULT_USERNAME_DEFAULT;
	
	final static public int SERVER_DEFAULT_PASSWORD;
	
	final static public int SERVER_DEFAULT_PASSWORD_DEFAULT;
	
	/**
	 * SERVER_DEFAULT_HEADER reads R.string. The other six SERVER_DEFAULT_ fields hold numbers:
	 * CANCEL_BUTTON_TITLE 2131690540, FOOTER_VALUE 2131690541, LOGIN_BUTTON_TITLE 2131690543, then
	 * PASSWORD and USERNAME and their _DEFAULT variants at 2131690544 to 2131690547.
	 */
	final static public int SERVER_DEFAULT_HEADER = R.string.server_default_default_header;
	
	final static public int SERVER_DEFAULT_FOOTER_VALUE = 2131690541;
	
	/**
	 * Its value, 2131690540, is one below the FOOTER_VALUE entry declared just above it. In this
	 * group, declaration order does not follow numeric order, so a value cannot be inferred from
	 * its neighbours.
	 */
	final static public int SERVER_DEFAULT_CANCEL_BUTTON_TITLE = 2131690540;
	
	final static public int SERVER_DEFAULT_LOGIN_BUTTON_TITLE = 2131690543;
	
	final static public int SERVER_AUTHENTICATION;
	
	/**
	 * Declared among the SERVER_ fields, but the static block gives it 2131690618, right after
	 * SWITCH_SERVER_MESSAGE (2131690617).
	 */
	final static public int SWITCH_TO_ANOTHER_SERVER;
	
	final static public int SERVER_ERROR;
	
	final static public int SERVER_ERROR_EMAIL_CONTENT;
	
	/**
	 * SERVER_CERTIFICATE_ERROR_EMAIL_CONTENT is set to 2131690538, below SERVER_ERROR
	 * (2131690548), because "SERVER_C" sorts before "SERVER_E".
	 */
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
	
	/**
	 * Reads R.string.too_many_failed_attempts even though it is declared among the SERVER_ fields.
	 */
	final static public int TOO_MANY_FAILED_ATTEMPTS = R.string.too_many_failed_attempts;
	
	final static public int SESSION_TIME_OUT_AND_LOG_IN;
	
	final static public int SETTINGS;
	
	final static public int SETTINGS_EMPTY_TEXT;
	
	/**
	 * Inline at 2131690565, between SETTINGS_EMPTY_TEXT (2131690564) and SHARE (2131690566).
	 */
	final static public int SET_AS_DEFAULT = 2131690565;
	
	final static public int SHARE;
	
	final static public int SHARE_BODY;
	
	/**
	 * The static block gives the MULTIPLE variant 2131690571 and the ONE variant 2131690572. That
	 * is name order, the reverse of the order declared here.
	 */
	final static public int SHARE_BOOKMARK_EMAIL_CONTENT_WITH_ONE_BOOKMARK;
	
	final static public int SHARE_BOOKMARK_EMAIL_CONTENT_WITH_MULTIPLE_BOOKMARKS;
	
	final static public int SHARE_DOCUMENT;
	
	final static public int SHARE_DOSSIER;
	
	final static public int SHARE_DOSSIER_TOOLTIP_INFO;
	
	final static public int SHARE_LINK = 2131690581;
	
	final static public int SHARE_TO = R.string.share_to;
	
	final static public int SHARE_VIA;
	
	/**
	 * Declared among the SHARE_ fields, but assigned 2131690594 next to the SORT_BY_ blank finals
	 * (2131690596 and 2131690597).
	 */
	final static public int SORT_AND_FILTER;
	
	final static public int SHARE_WITH;
	
	final static public int SHARE_OLD = R.string.share_old;
	
	final static public int SHARE_PDF = R.string.share_pdf;
	
	final static public int SHARED_BY = R.string.shared_by;
	
	/**
	 * Set to 2131690568, between SHARE (2131690566) and SHARE_BODY (2131690569), because "SHARED"
	 * sorts before "SHARE_".
	 */
	final static public int SHARED_WITH_ME_CAPITAL;
	
	final static public int SHOW_ALL = R.string.show_all;
	
	final static public int SIGN_IN_TO_SERVER = R.string.sign_in_to_server;
	
	final static public int SIGN_IN_WITH_BADGE = R.string.sign_in_with_badge;
	
	/**
	 * SOCIAL_NUMBER_DIGITS gets 2131690590 and SOCIAL_NUMBER_INVALID gets 2131690591, in the
	 * reverse of the order they are declared in.
	 */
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
	
	/**
	 * Inline at 2131690604, between START_ANNOTATION_BELOW_OR_TAP_TO_ADD_COMMENT (2131690603) and
	 * START_TO_SUBMIT_TRANSACTIONS (2131690605), both blank finals.
	 */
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
	
	/**
	 * SWITCH_MODE (2131690616) and SWITCH_USER (2131690619) are inline. The two SWITCH_ fields
	 * between them come from the static block.
	 */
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
	 * The six TERMS_ entries are inline literals from 2131690631 to 2131690636.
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
	 * THERE_IS_NOT_ENOUGH_DATA_TO_PLOT_THE_GRAPH is 2131690639 and this field is 2131690640,
	 * because "THER" sorts before "THE_". The two literals do not follow their declaration order.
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
	
	/**
	 * TIMESTAMP_NOW (2131690649) comes before TIME_SERIES_TEMPLATE_VALIDATION (2131690650),
	 * because 'S' sorts before '_'. TIMEOUT_DOWNLOAD_FILE is one lower, at 2131690648.
	 */
	final static public int TIMESTAMP_NOW = 2131690649;
	
	final static public int TIME_SERIES_TEMPLATE_VALIDATION = 2131690650;
	
	final static public int TITLE_CAMERA_FRAMEWORK_BUG;
	
	final static public int TITLE_EMPTY = 2131690652;
	
	final static public int TITLE_GMAP_INSTALL_UPDATE;
	
	final static public int TITLE_LOCATION_SERVICES;
	
	final static public int TITLE_LOCATION_SERVICE_DISABLED;
	
	/**
	 * TODAY (2131690656) and TODAY_TIMESTAMP (2131690657) are separate ids from CALENDAR_TODAY
	 * (2131689573) and CALENDAR_TODAY_LABEL (2131689574).
	 */
	final static public int TODAY;
	
	final static public int TODAY_TIMESTAMP;
	
	final static public int TOP;
	
	final static public int TOTAL_N_MESSAGES;
	
	final static public int TRADEMARK_INFORMATION = 2131690661;
	
	final static public int TRADEMARK_INFORMATION_1 = 2131690662;
	
	final static public int TRADEMARK_INFORMATION_2 = 2131690663;
	
	final static public int TRADEMARK_INFORMATION_3 = 2131690664;
	
	final static public int TRANSACTIONS_QUEUE = 2131690665;
	
	/**
	 * The TRANSACTION_NO_PRIVILEGE_DIALOG_ group runs 2131690666 to 2131690670. Only SEND_EMAIL
	 * (2131690669) is inline.
	 */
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
	
	/**
	 * The static block assigns the three TUTORIALS_DOSSIER_DESCRIPTION_ fields 2131690679 to
	 * 2131690681, then the three TITLE_ fields 2131690682 to 2131690684. The numbers are grouped
	 * by kind, not by tutorial step.
	 */
	final static public int TUTORIALS_DOSSIER_DESCRIPTION_1;
	
	final static public int TUTORIALS_DOSSIER_DESCRIPTION_2;
	
	final static public int TUTORIALS_DOSSIER_DESCRIPTION_3;
	
	final static public int TUTORIALS_DOSSIER_TITLE_1;
	
	final static public int TUTORIALS_DOSSIER_TITLE_2;
	
	final static public int TUTORIALS_DOSSIER_TITLE_3;
	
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
	
	/**
	 * The last blank final of this section, set to 2131690705. UNREAD_NOTIFICATIONS follows inline
	 * at 2131690706.
	 */
	final static public int UNFAVORITE_FAILED;

    /*
     * String resource identifiers.
     */
    public static final int UNREAD_NOTIFICATIONS = 2131690706;
    /**
     * UNSET through UPDATED_ALREADY take 2131690707 to 2131690713 in the static block.
     * UPDATED_MSTR_MESSAGE breaks that run with its inline 2131690714.
     */
    public static final int UNSET;
    public static final int UNSUPPORTED_LINK;
    public static final int UNSUPPORTED_LINK_ERROR_CONTENT;
    public static final int UNSUPPORTED_LINK_ERROR_MESSAGE;
    public static final int UNSUPPORTED_PROMPT;
    public static final int UPDATED;
    public static final int UPDATED_ALREADY;
    public static final int UPDATED_MSTR_MESSAGE = 2131690714;
    public static final int UPDATE_INTERVAL;
    public static final int UPDATE_INTERVAL_IN_HOURS;
    public static final int UPGRADE;
    public static final int UPGRADE_SERVER_TO_LOAD_HOME_SCREEN;
    public static final int USER = 2131690719;
    public static final int USER_ACCOUNT;
    public static final int USER_COMMENTS = 2131690721;
    public static final int USER_DISABLED_ERROR;
    public static final int USER_NAME;
    public static final int USER_NOT_LINKED_ERROR;
    /**
     * USER_NUM_IN_GROUP (2131690725) and USER_ONLY_CAP_FIRST_LETTER (2131690726) are inline. They
     * sit between USER_NOT_LINKED_ERROR (2131690724) and USER_PRIVILEGE_MISSING_ERROR
     * (2131690727), which come from the static block.
     */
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
    public static final int VIEW_LOG = 2131690744;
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
    /**
     * Set to 2131690766. This field holds a resource id, not a count of attempts.
     */
    public static final int X_ATTEMPTS_REMAIN_BEFORE_THE_APPLICATION_DATA_IS_RESTORED;
    public static final int X_NEW_NOTIFICATIONS;
    public static final int YEARS;
    public static final int YEAR_AGO;
    public static final int YELLOW = 2131690770;
    public static final int YES;
    public static final int YESTERDAY;
    public static final int YESTERDAY_TIMESTAMP;
    public static final int YOUR_BROWSER_NOT_SUPPORT_HTML5 = 2131690774;
    public static final int YOUR_X_APP_SESSION_WILL_EXPIRE_SOON;
    /**
     * YOU_ARE_INVITED_TO_X (2131690776, inline) and YOU_ARE_INVITED_TO_X_ (2131690777, blank
     * final) differ only by the trailing underscore. They are two distinct fields.
     */
    public static final int YOU_ARE_INVITED_TO_X = 2131690776;
    public static final int YOU_ARE_INVITED_TO_X_;
    public static final int YOU_HAVE_NEW_MESSAGE;
    public static final int YTD;
    public static final int ZIP_CODE_DIGITS;
    /**
     * Z_TO_A (2131690781) is followed by the lowercase a_to_z_order (2131690782). In ASCII,
     * capitals sort before lowercase letters, so the lowercase names that follow continue the same
     * numbering.
     */
    public static final int Z_TO_A;
    public static final int a_to_z_order;
    /**
     * The twenty-seven abc_ fields are inline literals forming the unbroken run 2131690783 to
     * 2131690809.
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
    /**
     * Three blank finals, 2131690811 to 2131690813. action_bar_toggle_icon breaks the pattern with
     * its inline 2131690814.
     */
    public static final int action_bar_clear_all_icon;
    public static final int action_bar_home_icon;
    public static final int action_bar_select_all_icon;
    public static final int action_bar_toggle_icon = 2131690814;
    public static final int all_dossiers_icon_text = 2131690815;
    public static final int annotation_icon = 2131690816;
    /**
     * app_name and app_tag are blank finals at 2131690817 and 2131690818. They hold identifiers,
     * not the name or tag text.
     */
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
    /**
     * The five csr_text_ blank finals take 2131690860 to 2131690864. They are unrelated to the
     * uppercase CSR_ fields at 2131689711 to 2131689717.
     */
    public static final int csr_text_last_refresh;
    public static final int csr_text_state_complete;
    public static final int csr_text_state_normal;
    public static final int csr_text_state_ready;
    public static final int csr_text_state_refresh;
    public static final int day_of_week_label_typeface = 2131690865;
    public static final int debug;
    /**
     * Holds the identifier 2131690867, not a channel id string. importantNotificationChannelId
     * further down works the same way, with 2131691018.
     */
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
     * dossier_help_url (2131690885) and dossier_legal_url (2131690888) are blank finals that hold
     * ids. They are unrelated to ANDROID_HELP_URL and LEARN_MORE_URL.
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
    /**
     * Five blank finals set to 2131690922 to 2131690926. Their names end in exception-like words,
     * but each field holds only a string id.
     */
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
    /**
     * Of the six font_family_ fields, black, condensed and thin are inline, while light, medium
     * and regular (2131690943 to 2131690945) come from the static block.
     */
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
     * These configuration-named fields are inline literals, 2131690952 to 2131690955. Each holds
     * only an int identifier; the text it names lives in the resource, not in this class.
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
    /**
     * icon_Information (2131690970) and icon_Information_filled (2131690971) come before icon_add
     * (2131690972), because capital 'I' sorts before lowercase 'a'.
     */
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
    /**
     * min_to_max (2131691034) and more_than_or_equal_min (2131691037) are blank finals.
     * less_than_or_equal_max and some_out_of_max are blank finals declared elsewhere, at
     * 2131691024 and 2131691075.
     */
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
    /**
     * oidcCallBackURLScheme (2131691045), platform_external_url_schema (2131691054),
     * systemBrowserCallBackURLScheme (2131691082) and external_url_scheme (2131690928) are blank
     * finals that hold ids, not scheme strings.
     */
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
    /**
     * The trailing underscore is part of the name. The static block assigns it 2131691058.
     */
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
    /**
     * Five usher_ blank finals, assigned the run 2131691095 to 2131691099 in the static block.
     */
    public static final int usher_app_scheme;
    public static final int usher_google_play_url;
    public static final int usher_market_url;
    public static final int usher_scheme;
    public static final int usher_scheme_dossierspec;
    public static final int viz_headers_icon;
    public static final int walk_through_icon = 2131691101;
    /**
     * The last declaration. It is a blank final that receives 2131691102, the largest number in
     * the class.
     */
    public static final int z_to_a_order;

    // String resource IDs. Constants not declared in this file are declared with
    // the rest of the class and are assigned in the static initializer below.
	
	static {
		// This block runs once, when the JVM initializes the class. Static initializers and field
		// initializers execute in textual order, so the R.string reads above happen before these
		// assignments. No assignment reads another field, so the order of lines inside the block
		// has no effect. A thread that reads one of these fields while another thread is
		// initializing the class waits until initialization finishes.
		ABOUT = 2131689472;
		ADDED = 2131689473;
		ADD_CAPITAL = 2131689476;
		ADD_NEW_PROJECT = 2131689479;
		ADD_NEW_SERVER = 2131689480;
		ADD_PHOTO = 2131689481;
		ADD_SERVER_ERROR_MESSAGE = 2131689482;
		ADD_TO_GROUP = 2131689483;
		ADD_TO_LIBRARY_FAIL_MESSAGE = 2131689485;
		ADD_TO_LIBRARY_SUCCESS_MESSAGE = 2131689486;
		ADVANCED_SETTINGS = 2131689488;
		ALL = 2131689489;
		ALL_ELEMENT = 2131689492;
		ALL_VISUALIZATIONS_TOGETHER = 2131689493;
		ANNOTATION_DISABLE_WELCOME_PAGE = 2131689500;
		ANONYMOUS = 2131689506;
		ANSWER_REQUIRED = 2131689507;
		AN_INTEGER_VALUE = 2131689508;
		APPLICATION_ERROR = 2131689509;
		APPLICATION_OFFLINE_ERROR = 2131689510;
		APPLY_NOW = 2131689512;
		AREA_MAP_IS_NOT_SUPPORTED = 2131689515;
		ATLEAST_CHARACTER = 2131689516;
		AUTHENTICATION_COLLABORATION_PRIVILEGE = 2131689520;
		AUTHENTICATION_FAILURE = 2131689521;
		AUTHENTICATION_NEED_PERMISSION_2 = 2131689523;
		AUTHENTICATION_NEED_PRIVILEGE = 2131689524;
		AUTHENTICATION_NEED_PRIVILEGE_1 = 2131689525;
		AUTHENTICATION_NEED_PRIVILEGE_2 = 2131689526;
		AUTHENTICATION_USE_MOBILE = 2131689527;
		AUTH_REQUIRED_TO_PROCEED = 2131689531;
		A_DATE_OR_TIME_VALUE = 2131689534;
		A_NUMERIC_VALUE = 2131689535;
		A_TO_Z = 2131689536;
		BACKGROUND_SYNCING = 2131689538;
		BADGE_APP_NAME = 2131689539;
		BADGE_AUTHENTICATION_ERROR = 2131689541;
		BADGE_INSTALLATION_ALERT_MESSAGE = 2131689542;
		BADGE_IS_NOT_INSTALLED_GOOGLE = 2131689543;
		BARCODE_ADD_SUCCESS = 2131689546;
		BARCODE_ALREADY_EXIST = 2131689547;
		BARCODE_FAILED_RESOLVE = 2131689548;
		BARCODE_VERIFICATION_ERROR_MESSAGE = 2131689549;
		BASE_DOCUMENT_ID = 2131689550;
		BASIC = 2131689551;
		BOOKMARKS = 2131689554;
		BOTTOM = 2131689556;
		BS_PROGRESS_TITLE = 2131689557;
		BUILD = 2131689558;
		BUTTON_ENABLE = 2131689559;
		BUTTON_UPDATE = 2131689560;
		CALENDAR_LAST = 2131689562;
		CALENDAR_MODE_AFTER = 2131689563;
		CALENDAR_MODE_BEFORE = 2131689564;
		CALENDAR_MODE_DYNAMIC = 2131689565;
		CALENDAR_MODE_RANGE = 2131689566;
		CALENDAR_NEXT = 2131689567;
		CALENDAR_ON_A_DATE = 2131689568;
		CALENDAR_SELECTION_BETWEEN = 2131689569;
		CALENDAR_SELECTION_LABEL_AFTER = 2131689570;
		CALENDAR_SELECTION_LABEL_BEFORE = 2131689571;
		CALENDAR_SELECTION_NOT_BETWEEN = 2131689572;
		CALENDAR_TODAY_LABEL = 2131689574;
		CALENDAR_YESTERDAY_LABEL = 2131689575;
		CAL_RANGE_EXCLUDE = 2131689576;
		CANCEL = 2131689577;
		CANCEL_BUTTON = 2131689578;
		CANCEL_UPPERCASE = 2131689579;
		CAN_ADD_SOME_AT_MOST = 2131689582;
		CAPITAL_CANCEL = 2131689585;
		CAPITAL_CLEAR_SORT = 2131689586;
		CAPITAL_DONE = 2131689587;
		CAPITAL_DRILL = 2131689588;
		CAPITAL_LINK = 2131689590;
		CAPITAL_SORT = 2131689591;
		CAPTURING_SCREEN = 2131689592;
		CERTIFICATE_SERVER_DISABLED = 2131689593;
		// Sets 2131689596, filling the slot between CERTIFIED_BY (2131689595) and CERTIFIED_ONLY
		// (2131689597), both inline.
		CERTIFIED_BY_ON_ANDROID = 2131689596;
		CERTIFIER = 2131689598;
		CHANGE_LIBRARY = 2131689599;
		CHANGE_PASSWORD_ERROR_MESSAGE = 2131689606;
		CHARACTERS = 2131689617;
		CHECK_CACHE_MESSAGE = 2131689618;
		CHECK_NETWORK_AND_REFRESH = 2131689619;
		CHOOSE_GALLERY = 2131689620;
		CLEAR = 2131689621;
		CLEAR_ALL = 2131689622;
		CLEAR_ALL_CONFIRM_MESSAGE = 2131689623;
		CLEAR_ALL_IN_CAPITAL = 2131689624;
		CLEAR_CACHED_DATA = 2131689626;
		CLIENT_CERTIFICATE = 2131689636;
		CLOSE = 2131689637;
		COLLABORATION_FAIL_TO_DELETE = 2131689639;
		COLLABORATION_SERVER_DOWN_COLLABORATION_SERVER_IS = 2131689640;
		COLLABORATION_SERVER_DOWN_DOSSIER_SERVER_IS = 2131689641;
		COLLABORATION_SERVER_DOWN_EMAIL_SUBJECT = 2131689642;
		COLLABORATION_SERVER_DOWN_ERROR_CONTENT = 2131689643;
		COLLABORATION_SERVER_DOWN_ERROR_DETAILS_IS = 2131689644;
		COLLABORATION_SERVER_NOT_CONNECTED_MESSAGE = 2131689645;
		COLLABORATION_SERVER_NOT_CONNECTED_TAP_TO_CONTACT_ADMIN = 2131689646;
		COLLAB_NOTIFICATION_DISCUSSION_COMMENT = 2131689647;
		COLLAB_NOTIFICATION_DISCUSSION_COMMENT_DEFAULT = 2131689648;
		COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_DELETE = 2131689649;
		COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_JOIN = 2131689650;
		COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_LEAVE = 2131689651;
		COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_MUTED_NEW_MESSAGE = 2131689652;
		COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_MUTED_NEW_MESSAGES = 2131689653;
		COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_NEW_MESSAGE = 2131689654;
		COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_NEW_MESSAGES = 2131689655;
		COLLAB_NOTIFICATION_DISCUSSION_DELETE = 2131689656;
		COLLAB_NOTIFICATION_DISCUSSION_JOIN = 2131689657;
		COLLAB_NOTIFICATION_DISCUSSION_LEAVE = 2131689658;
		COLLAB_NOTIFICATION_DISCUSSION_MUTED_NEW_MESSAGE = 2131689659;
		COLLAB_NOTIFICATION_DISCUSSION_MUTED_NEW_MESSAGES = 2131689660;
		COLLAB_NOTIFICATION_DISCUSSION_NEW_MESSAGE = 2131689661;
		COLLAB_NOTIFICATION_DISCUSSION_NEW_MESSAGES = 2131689662;
		COLLAB_NOTIFICATION_DISCUSSION_ONE_MEMBER_JOIN = 2131689663;
		COLLAB_NOTIFICATION_DOSSIER_DEFAULT_NAME = 2131689664;
		COLLAPSE_ALL_CAPITAL = 2131689665;
		COLLAPSE_CAPITAL = 2131689666;
		COMMENT_LESS = 2131689669;
		COMMENT_MORE = 2131689670;
		COMPATIBILITY_ERROR_DETAILS = 2131689671;
		CONFIGURATION_LINK = 2131689674;
		CONFIGURATION_LINK_IS_INVALID = 2131689675;
		CONFIGURATION_LINK_IS_INVALID_PARTIALLY = 2131689676;
		CONFIGURATION_RETRIEVAL_ERROR = 2131689677;
		CONFIGURATION_UPDATED = 2131689678;
		CONFIGURATION_UPDATED_MESSAGE = 2131689679;
		CONFIG_DEVICE_MISMATCH = 2131689680;
		CONFIG_RETRIEVAL = 2131689681;
		CONFIRM_ADD_TO_GROUP = 2131689682;
		CONFIRM_DELETE_TRANSACTIONS = 2131689683;
		CONFIRM_MOVE_TO_GROUP = 2131689684;
		CONNECTING_TO_SERVER = 2131689687;
		CONNECTING_TO_SERVER_TIME_OUT = 2131689688;
		CONNECTION_CHECK_MSG = 2131689689;
		CONNECTION_LOST_MSG = 2131689690;
		CONNECTION_SLOW_MSG = 2131689691;
		CONNECTION_TIMEOUT = 2131689692;
		CONNECTION_TIME_OUT_DESCRIPTION = 2131689693;
		CONNECTION_TIME_OUT_TITLE = 2131689694;
		CONNECTION_WIFI_MSG = 2131689695;
		CONNECT_OVER_LTE = 2131689696;
		CONNECT_OVER_LTE_MESSAGE = 2131689697;
		CONNECT_OVER_LTE_PDF = 2131689698;
		CONTACT_ADMIN = 2131689699;
		CONTACT_ADMIN_IN_CAPITAL = 2131689701;
		CONTINUE_BUTTON = 2131689705;
		COUNT_SELECTED = 2131689709;
		CSR_ERROR_OBTAINING = 2131689711;
		CSR_ERROR_RETRIEVING_AUTH = 2131689712;
		CSR_NOT_CONFIGURED = 2131689713;
		CSR_OBTAINED = 2131689714;
		CSR_OBTAINING = 2131689715;
		CSR_RETRIEVING_AUTH = 2131689716;
		CSR_TITLE = 2131689717;
		DATABASE = 2131689722;
		DATA_NOT_AVAILABLE_MESSAGE = 2131689723;
		DATA_NOT_AVAILABLE_TITLE = 2131689724;
		DATA_SET_RELATIVE_ERROR_MESSAGE = 2131689726;
		DAYS = 2131689730;
		DAY_AGO = 2131689732;
		DEBUG = 2131689733;
		DECIMAL_NOT_ALLOWED = 2131689734;
		DEFAULT_AUTHENTICATION = 2131689735;
		DELETE = 2131689738;
		DELETE_ALL_CAPITAL = 2131689740;
		DELETE_ALL_DOSSIER_QUESTION = 2131689741;
		DELETE_DOSSIER = 2131689744;
		DELETE_FAILED_DESCRIPTION = 2131689745;
		DELETE_FAILED_SUCCESS_COUNT = 2131689746;
		DELETE_FAILED_TITLE = 2131689747;
		DELETE_THIS_LIBRARY = 2131689753;
		DISCARD = 2131689755;
		DISCARD_CONFIRMATION = 2131689756;
		DOCUMENT_NOT_ADDED_TO_LIBRARY = 2131689758;
		DOCUMENT_NOT_MATCH_LOGIN_USER = 2131689759;
		DOCUMENT_TYPE = 2131689760;
		DOC_NEEDs_SCALE_DOWN_MSG = 2131689761;
		DONE = 2131689763;
		DONE_IN_CAPITAL = 2131689764;
		DOSSIER_ATTRIBUTE_IN = 2131689767;
		DOSSIER_CHAPTER_IN = 2131689770;
		DOSSIER_CLEAR_DATA_WARNING = 2131689771;
		DOSSIER_DELETE_SELECTED_DOWNLOADED_QUESTION = 2131689774;
		DOSSIER_DELETE_SELECTED_FILE = 2131689775;
		DOSSIER_DELETE_SELECTED_FILES_QUESTION = 2131689776;
		DOSSIER_LIBRARY_NONE_TITLE = 2131689785;
		DOSSIER_LOADING_DOWNLOAD = 2131689786;
		DOSSIER_LOADING_EXECUTE = 2131689787;
		DOSSIER_LOADING_PREPARING = 2131689788;
		DOSSIER_LOADING_RENDER = 2131689789;
		DOSSIER_LOG_CLEAR_WARNING = 2131689791;
		DOSSIER_LOG_EMAIL_NEW_TITLE = 2131689792;
		DOSSIER_LOG_EMAIL_TOAST = 2131689794;
		DOSSIER_METRIC_IN = 2131689795;
		DOSSIER_NOT_SUPPORTED_MSG = 2131689799;
		DOSSIER_NO_DOWNLOADS_FILES = 2131689802;
		DOSSIER_NO_DOWNLOAD_FILES_SUBINFO = 2131689803;
		DOSSIER_OPTIONS_1 = 2131689813;
		DOSSIER_PAGE_IN = 2131689814;
		DOSSIER_PARTIAL_MANIPULATIONS = 2131689815;
		DOSSIER_RESET = 2131689818;
		DOSSIER_RESET_BANNER = 2131689819;
		DOSSIER_RESET_FAILED = 2131689820;
		DOSSIER_RESET_MSG = 2131689821;
		DOSSIER_SHARING_DIALOG_OFFLINE_TEXT = 2131689822;
		DOSSIER_TYPE = 2131689823;
		DOSSIER_VERSION_STRING = 2131689825;
		DOSSIER_VISUALIZATION_IN = 2131689826;
		DOWNLOADED = 2131689827;
		DOWNLOADS_CATEGORY_TITLE = 2131689830;
		DOWNLOAD_FAIL_FILE_INFO_MSTR = 2131689832;
		DOWNLOAD_FAIL_FILE_INFO_PDF = 2131689833;
		DOWNLOAD_INPROGRESS_FILE_INFO_MSTR = 2131689834;
		DOWNLOAD_INPROGRESS_FILE_INFO_PDF = 2131689835;
		DOWNLOAD_SUCCESS_FILE_INFO_MSTR = 2131689839;
		DOWNLOAD_SUCCESS_FILE_INFO_PDF = 2131689840;
		DOWNLOAD_SYSTEM_NOTIFICATION_TITLE_2 = 2131689843;
		DOWNLOAD_SYSTEM_NOTIFICATION_TITLE_MSTR = 2131689844;
		DOWNLOAD_SYSTEM_NOTIFICATION_TITLE_PDF = 2131689845;
		DRILL_SYSTEM_HIERARCHY = 2131689846;
		DUPLICATION_OF_NAME_MESSAGE = 2131689847;
		EACH_VISUALIZATION_SEPARATELY = 2131689848;
		EDIT_COMMENT = 2131689850;
		EDIT_FREEHAND_DRAWING = 2131689851;
		EDIT_GROUP = 2131689852;
		ELEM_ANSWER_TOO_MANY = 2131689854;
		EMAIL_INVALID = 2131689855;
		EMAIL_MISSING_AT_SIGN = 2131689856;
		EMAIL_MISSING_PERIOD = 2131689857;
		EMPTY_RESPONSE = 2131689859;
		ERROR = 2131689867;
		ERRORS = 2131689868;
		ERROR_CODE = 2131689869;
		ERROR_CUSTOM_WIDGET_PLUGIN_MISSING_ANDROID = 2131689870;
		ERROR_DETAILS = 2131689871;
		ERROR_DIALOG_TITLE = 2131689872;
		ERROR_ITEM_NOT_FOUND = 2131689873;
		ERROR_MESSAGE = 2131689874;
		ERROR_SESSION_EXPIRED = 2131689875;
		ERROR_TOO_MANY_CELLS_IN_DOCUMENT = 2131689876;
		ERR_LOCATION_UPDATE = 2131689877;
		ERR_PASSCODE_BACK_DISABLED = 2131689880;
		ERR_TRY_LATER_MSG = 2131689882;
		EVERY_DAY_AT = 2131689883;
		EXCLUDE = 2131689884;
		EXCLUDEALL_ELEMENT = 2131689885;
		EXIT_ANNOTATION_MODE = 2131689886;
		EXIT_ANNOTATION_MODE_MSG = 2131689887;
		EXPAND_ALL_CAPITAL = 2131689888;
		EXPAND_CAPITAL = 2131689889;
		EXPORTED = 2131689890;
		EXPORT_PDF_ALLOW_PAGINATION = 2131689895;
		EXPORT_PDF_CHAPTER = 2131689896;
		EXPORT_PDF_DOSSIER = 2131689900;
		EXPORT_PDF_FILTER_SUMMARY_BOTH = 2131689903;
		EXPORT_PDF_FIT_PAGE = 2131689904;
		EXPORT_PDF_MORE_SETTINGS = 2131689909;
		EXPORT_PDF_PAGE = 2131689910;
		EXPORT_PDF_SUMMARY = 2131689917;
		EXPORT_PDF_SUMMARY_VIZ = 2131689918;
		EXPORT_PDF_VIZ = 2131689919;
		EXTEND = 2131689921;
		EXTEND_MAX_ZOOM_FACTOR_MSG = 2131689922;
		EXTENT_COLUMNS_OVER_PAGES = 2131689923;
		FACEBOOK_AUTHENTICATION_ERROR = 2131689925;
		FAILED = 2131689926;
		FAILED_INVITE_USER_INFO = 2131689927;
		FAILED_TO_CONNECT_SERVER = 2131689928;
		FAILED_TO_LOAD_USERS = 2131689929;
		FAILED_TO_LOGIN_X = 2131689930;
		FAIL_MORE_THAN_THREE_TIMES = 2131689931;
		FAIL_TO_ADD_TO_GROUP_MESSAGE = 2131689932;
		FAIL_TO_CONNECT_TO_SERVER = 2131689933;
		FAIL_TO_CREATE_GROUP_MESSAGE = 2131689934;
		FAIL_TO_DELET_GROUP_MESSAGE = 2131689935;
		FAIL_TO_EDIT_GROUP_MESSAGE = 2131689936;
		FAIL_TO_EXPORT_MESSAGE = 2131689937;
		FAIL_TO_EXPORT_TITLE = 2131689938;
		FAIL_TO_GET_RESPONSE_TRY_AGAIN = 2131689939;
		FAIL_TO_LOAD_QR_CODE = 2131689940;
		FAIL_TO_LOCATE = 2131689941;
		FAIL_TO_LOGIN_TRY_AGAIN = 2131689942;
		FAIL_TO_MOVE_TO_GROUP_MESSAGE = 2131689943;
		FAIL_TO_OPEN_DOSSIER = 2131689944;
		FAIL_TO_REMOVE_FROM_GROUP_MESSAGE = 2131689945;
		FAIL_TO_UPLOAD_X_TRANSACTIONS = 2131689946;
		FAIL_TO_VERIFY_BARCODE = 2131689947;
		FATAL = 2131689948;
		FAVORITE = 2131689949;
		FAVORITES_CATEGORY_TITLE = 2131689950;
		FAVORITE_FAILED = 2131689951;
		FB_REFRESHED = 2131689952;
		FB_REFRESHING = 2131689953;
		FB_SEARCH_RESULTS = 2131689954;
		FEATURE_NOT_AVAILABLE_MSG = 2131689955;
		FIELD_SHOULD_BE_GREATER = 2131689956;
		FIELD_SHOULD_BE_LESS = 2131689957;
		FILE_NOT_EXIST = 2131689960;
		FILL_IN_PROMPTS_CORRECTLY = 2131689962;
		FILTERS = 2131689963;
		FREEHAND_ANNOTATION = 2131689969;
		FREQUENTLY_INVITED = 2131689970;
		GCM_PERMISSION_DIALOG_APP_TITLE = 2131689972;
		GET_DOSSIER_LIBRARY_FAILED = 2131689978;
		GOT_IT_IN_CAPITAL = 2131689981;
		GO_TO_SETTINGS_IN_CAPITAL = 2131689982;
		GROUP_NAME_CONTAINS_INVALID_CHARACTER_MESSAGE = 2131689986;
		GROUP_NAME_EXCEED_MAXIMUM_MESSAGE = 2131689987;
		GUEST = 2131689988;
		GUEST_IN_SHARE_LINK = 2131689989;
		HAVE_SELECT_DOSSIER_1 = 2131689991;
		HELP = 2131690002;
		HELP_AND_SUPPORT = 2131690003;
		HI_GUEST = 2131690004;
		HI_USER = 2131690005;
		HOME = 2131690006;
		HOUR_AGO = 2131690009;
		INCLUDE_BOOKMARK = 2131690017;
		INFO = 2131690019;
		INPUT_IN_CAPITAL = 2131690021;
		INPUT_NUMBER = 2131690022;
		INPUT_NUMBER_RANGE = 2131690023;
		INTELLIGENCE_SERVER = 2131690024;
		INVALID_CERTIFICATE_ERROR = 2131690026;
		INVALID_EXPIRED_CERTIFICATE = 2131690027;
		INVALID_HOMESCREEN_LINK = 2131690028;
		INVALID_LINK = 2131690029;
		INVALID_MSG_CONTENT = 2131690030;
		INVALID_NUMERIC_FORMAT_ERROR = 2131690031;
		INVALID_OBJECT_ID = 2131690032;
		INVITATION_SENT_SUB_INFO = 2131690034;
		INVITATION_SENT_TITLE = 2131690035;
		INVITED_YOU_TO_LOOK_AT_THE_DOSSIER = 2131690037;
		INVITE_IN_CAPITAL = 2131690038;
		INVITE_MORE_USERS_IN_CAPITAL = 2131690039;
		JSON_ERROR = 2131690041;
		JUST_NOW = 2131690042;
		KEEP_THEM = 2131690044;
		LAST_1_DAY = 2131690048;
		LAST_1_MONTH = 2131690049;
		LAST_1_QUARTER = 2131690050;
		LAST_1_WEEK = 2131690051;
		LAST_1_YEAR = 2131690052;
		LAST_N_DAYS = 2131690053;
		LAST_N_MONTH = 2131690054;
		LAST_N_QUARTERS = 2131690055;
		LAST_N_WEEKS = 2131690056;
		LAST_N_YEARS = 2131690057;
		LATER = 2131690059;
		LDAP = 2131690060;
		LDAP_NOT_SUPPORTED = 2131690061;
		LEARN_MORE = 2131690062;
		LEGAL = 2131690064;
		LESS_SECURE_AUTH_PROC_WRANNING = 2131690068;
		LEVEL = 2131690069;
		LIBRARY = 2131690070;
		LIBRARY_CONNECTED = 2131690071;
		LIBRARY_DETAILS = 2131690072;
		LIBRARY_NOT_CONNECTED = 2131690074;
		LIBRARY_SEARCH_FILTER_LAST_UPDATE_TIME = 2131690078;
		LIBRARY_SEARCH_FILTER_OWNER = 2131690079;
		LIBRARY_SEARCH_FILTER_TYPE = 2131690080;
		LIBRARY_SEARCH_NO_RESULTS_IN_YOUR_LIBRARY = 2131690083;
		LIBRARY_SEARCH_SORT_BY_ADDED_TIME = 2131690088;
		LIBRARY_SEARCH_SORT_BY_NAME = 2131690089;
		LIBRARY_SEARCH_SORT_BY_RELEVANCY = 2131690090;
		LIBRARY_SEARCH_SORT_BY_UPDATED_TIME = 2131690091;
		LIBRARY_SEARCH_SORT_BY_VIEWED_TIME = 2131690092;
		LIBRARY_SEARCH_SORT_RELEVANCY = 2131690093;
		LIBRARY_SEARCH_START_SEARCH_DOSSIERS_RSD = 2131690094;
		LIBRARY_SEARCH_TAB_ALL = 2131690095;
		LIBRARY_SEARCH_TAB_MY_LIBRARY = 2131690096;
		LIBRARY_TUTORIAL_DESCRIPTION_FOR_FAVORITE = 2131690098;
		LIBRARY_TUTORIAL_DESCRIPTION_FOR_MY_GROUPS = 2131690099;
		LIBRARY_TUTORIAL_DESCRIPTION_FOR_SIDEBAR_MENU = 2131690100;
		LIBRARY_TUTORIAL_TITLE_FOR_SIDEBAR_MENU = 2131690101;
		LINK_COPIED = 2131690102;
		LOADING = 2131690104;
		LOAD_HOME_SCREEN_FAIL = 2131690107;
		LOCATING = 2131690108;
		LOCATION = 2131690109;
		LOCATION_SERVICE_DISABLED_MSG = 2131690110;
		LOG = 2131690111;
		LOGGING = 2131690112;
		LOGIN = 2131690113;
		LOGIN_FAILED = 2131690115;
		LOGIN_WITH_BADGE = 2131690116;
		LOGIN_WITH_IDENTITY = 2131690119;
		LOGOUT = 2131690121;
		LOGOUT_FAILURE_MESSAGE = 2131690122;
		LOG_IN = 2131690123;
		LOG_IN_CAPITAL = 2131690124;
		LOG_IN_REQUIRED_INFO = 2131690126;
		LOG_IN_TO_SWITCH_SERVER = 2131690127;
		LOG_OUT_CAPITAL = 2131690130;
		LOG_OUT_CONFIRM = 2131690131;
		MANY_FILES_DELETED = 2131690132;
		MATCHED_CONTENT = 2131690135;
		MATCHING_ELEMENTS_EMPTY = 2131690137;
		MAXIMUM_COLUMNS_IN_GRID = 2131690138;
		MAX_LOG_SIZE = 2131690139;
		MEMORY_LIMIT_HIT = 2131690141;
		MENTIONED_YOU_ON_FOR_ANDROID_VERSION = 2131690142;
		MESSAGES = 2131690143;
		METRIC_BETWEEN = 2131690145;
		METRIC_NOT_BETWEEN = 2131690146;
		// Assigned between the METRIC_NOT_BETWEEN and MINUS lines, by value rather than by name.
		// Its 2131690158 is one above MICROCHART_TEMPLATE_REQUIREMENT.
		RALRERIX_CLOUD_EXPRESS_INCORRECT_USER_NAME_OR_PASSWORD = 2131690158;
		MINUS = 2131690159;
		MINUTE_AGO = 2131690161;
		MISSING_CERTIFICATE_ERROR = 2131690162;
		MOBILE_SERVER_NOT_REACHABLE = 2131690165;
		MONTHS = 2131690169;
		MONTH_AGO = 2131690171;
		MORE = 2131690172;
		MOVE_TO_GROUP = 2131690175;
		MSG_CAMERA_FRAMEWORK_BUG = 2131690176;
		MSG_GMAP_INSTALL_UPDATE = 2131690177;
		MSG_LOCATION_SERVICE_DISABLED = 2131690179;
		MSG_NO_NETWORK = 2131690180;
		MSG_NO_PROVIDER = 2131690181;
		MSG_PLS_CHECK_NETWORK = 2131690182;
		MSG_PLS_ZOOM_FOR_SEARCH = 2131690183;
		MSG_UNREAD_COUNT = 2131690186;
		MTD = 2131690191;
		MULTIMEDIA_DOWNLOAD_FAILED = 2131690192;
		MULTIMEIDA_ERR_TEMPLATE = 2131690193;
		MULTIPLE_SHARE_BODY = 2131690194;
		MULTIPLE_SHARE_SUBJECT = 2131690195;
		MULTI_SELECT = 2131690196;
		MULTI_SUBSCRIPTIONS_TITLE = 2131690197;
		MY_BOOKMARK = 2131690198;
		MY_GROUPS_CATEGORY_TITLE = 2131690199;
		NAME = 2131690201;
		NEED_PERMISSION = 2131690202;
		NEED_TO_UPDATE_WEBVIEW = 2131690204;
		NETWORK_ERROR_DETAIL = 2131690205;
		NETWORK_NOT_AVAILABLE = 2131690206;
		NETWORK_SERVICES = 2131690207;
		NETWORK_TIMEOUT_SECS = 2131690208;
		NEW = 2131690209;
		NEW_GROUP = 2131690211;
		NEW_LIBRARY = 2131690212;
		NEW_PROJECT = 2131690213;
		NEW_SERVER = 2131690215;
		NEXT_1_DAY = 2131690216;
		NEXT_1_MONTH = 2131690217;
		NEXT_1_QUARTER = 2131690218;
		NEXT_1_WEEK = 2131690219;
		NEXT_1_YEAR = 2131690220;
		NEXT_N_DAYS = 2131690221;
		NEXT_N_MONTHS = 2131690222;
		NEXT_N_QUARTERS = 2131690223;
		NEXT_N_WEEKS = 2131690224;
		NEXT_N_YEARS = 2131690225;
		NO = 2131690226;
		NOTIFICATIONS = 2131690227;
		NOTIFICATION_ACCEPT = 2131690228;
		NOTIFICATION_ADD_TO_LIBRARY = 2131690229;
		NOTIFICATION_ERROR_ALL_DELETED_WITH_PROMPT = 2131690233;
		NOTIFICATION_ERROR_MULTI_DELETED = 2131690235;
		NOTIFICATION_ERROR_ONE_DELETED = 2131690236;
		NOT_ALLOW_STANDARD_AUTHENTICATION = 2131690243;
		NOT_A_NUMBER = 2131690244;
		NOT_ENOUGH_SPACE_MESSAGE_FIRST_PART = 2131690245;
		NOT_ENOUGH_SPACE_MESSAGE_SECOND_PART = 2131690246;
		NOT_ENOUGH_SPACE_TITLE = 2131690247;
		NOT_LOGGED_IN = 2131690248;
		NOT_NOW_FOR_ADD_TO_LIBRARY = 2131690249;
		NOT_NOW_FOR_UPGRADE_APP = 2131690250;
		NOT_VIEWED = 2131690251;
		NO_APP_OPEN_FILE = 2131690252;
		NO_COLLABORATION_PRIVILEGE = 2131690254;
		NO_COMMENTS_DETAIL_TEXT = 2131690255;
		NO_COMMENTS_YET = 2131690256;
		NO_CONNECTION = 2131690257;
		NO_INTERNET_CONNECTION = 2131690262;
		NO_ITEMS_FOUND = 2131690263;
		NO_NETWORK_CONNECTION = 2131690267;
		NO_NOTIFICATIONS = 2131690268;
		NO_PENDING_TRANSACTIONS = 2131690274;
		NO_RESULT = 2131690277;
		NO_RESULTS_FOR_THIS_SELECTION = 2131690278;
		NO_RESULT_FOUND = 2131690279;
		NO_RUN_DOSSIER_PRIVILEGE = 2131690282;
		NO_RUN_RSD_PRIVILEGE = 2131690283;
		NUMBER_IS_BIGGER_THAN_MAXIMUM = 2131690285;
		NUMBER_IS_LESS_THAN_MINIMUM = 2131690286;
		NUM_ANSWER_SIZE = 2131690288;
		NUM_VIEWS = 2131690290;
		N_OF_N = 2131690291;
		N_RESULTS_FOUND = 2131690292;
		OBJECT_NOT_FOUND_DES = 2131690293;
		OBJECT_X_NOT_FOUND = 2131690294;
		OFF = 2131690295;
		OFFLINE_TRANSACTION_PENDING_WARNING = 2131690299;
		OK = 2131690300;
		ON = 2131690301;
		ONBOARDING_PAGE_1_SUBTITLE_NEW = 2131690303;
		ONBOARDING_PAGE_1_TITLE_NEW = 2131690305;
		ONBOARDING_PAGE_2_SUBTITLE_NEW = 2131690307;
		ONBOARDING_PAGE_2_TITLE_NEW = 2131690309;
		ONBOARDING_PAGE_3_SUBTITLE_NEW = 2131690311;
		ONBOARDING_PAGE_3_TITLE_NEW = 2131690313;
		ONE_FILE_DELETED = 2131690314;
		ONE_VIEW = 2131690315;
		OPEN_COPIED_DOSSIER = 2131690319;
		OPEN_PROJECT = 2131690320;
		OPEN_X = 2131690323;
		OPERATOR_BETWEEN = 2131690324;
		OPERATOR_EQUALS = 2131690325;
		OPERATOR_GREATER = 2131690326;
		OPERATOR_GREATER_EQUAL = 2131690327;
		OPERATOR_HIGHEST = 2131690328;
		OPERATOR_IN = 2131690329;
		OPERATOR_IS_NOT_NULL = 2131690330;
		OPERATOR_IS_NULL = 2131690331;
		OPERATOR_LESS = 2131690332;
		OPERATOR_LESS_EQUAL = 2131690333;
		OPERATOR_LOWEST = 2131690334;
		OPERATOR_NOT_BETWEEN = 2131690335;
		OPERATOR_NOT_EQUAL = 2131690336;
		OPERATOR_NOT_IN = 2131690337;
		OTHER_ERROR_MESSAGE = 2131690342;
		OTHER_ERROR_TITLE = 2131690343;
		OTHER_ITEMS = 2131690344;
		OTHER_ITEMS_NUM = 2131690345;
		OWNED_BY = 2131690346;
		OWNER = 2131690347;
		PAGE_CANNOT_LOAD_OFFLINE = 2131690351;
		PAGE_NOT_FOUND_DES = 2131690353;
		PASSWORD = 2131690359;
		PASSWORD_HAS_EXPIRED = 2131690364;
		PASSWORD_INVALID = 2131690365;
		PASSWORD_MUST_CHANGE = 2131690366;
		PATH = 2131690369;
		PDF_EXPORT_SERVICE_STOPPED_SUBJECT = 2131690374;
		PDF_OPTIONS = 2131690377;
		PDF_OPTIONS_FILTER_SUMMARY_EVERY_CHAPTER = 2131690381;
		PDF_OPTIONS_FILTER_SUMMARY_EVERY_PAGE = 2131690382;
		PDF_OPTIONS_FILTER_SUMMARY_NONE = 2131690383;
		PDF_OPTIONS_FILTER_SUMMARY_ON_THIS_PAGE = 2131690384;
		// The PDF_PAPER_ assignments run in name order from A3 (2131690387) to STATEMENT
		// (2131690398). Reordering these lines would change nothing.
		PDF_PAPER_A3 = 2131690387;
		PDF_PAPER_A4 = 2131690388;
		PDF_PAPER_A5 = 2131690389;
		PDF_PAPER_B4 = 2131690390;
		PDF_PAPER_B5 = 2131690391;
		PDF_PAPER_EXECUTIVE = 2131690392;
		PDF_PAPER_FOLIO = 2131690393;
		PDF_PAPER_LEDGER = 2131690394;
		PDF_PAPER_LEGAL = 2131690395;
		PDF_PAPER_LETTER = 2131690396;
		PDF_PAPER_STATEMENT = 2131690398;
		PENDING = 2131690400;
		PENDING_TRANSACTION_SUCCESS = 2131690401;
		PERMISSION_CAMERA = 2131690402;
		PERMISSION_LOCATION = 2131690403;
		// STORAGE (2131690404) is assigned before X_DENY (2131690405), the opposite of the order
		// they are declared in.
		PERMISSION_STORAGE = 2131690404;
		PERMISSION_X_DENY = 2131690405;
		PHONE_NUMBER_DIGITS = 2131690406;
		PHONE_NUMBER_INVALID_CHARACTERS = 2131690407;
		PHOTO_UPLOADER_ATTRIBUTE_ERROR = 2131690408;
		PHOTO_UPLOAD_LIMIT_X = 2131690409;
		PICK_YOUR_OWN = 2131690410;
		PINCH_ZOOM_FACTOR = 2131690411;
		PLEASE_SELECT = 2131690412;
		PLEASE_ZOOM_IN = 2131690416;
		PLUS = 2131690417;
		PORT = 2131690418;
		PROCEED_BUTTON = 2131690421;
		PROCESSING = 2131690422;
		PROJECT = 2131690423;
		PROJECT_AUTHENTICATION = 2131690425;
		// This uppercase PROJECT_ID receives 2131690435. It is unrelated to the inline lowercase
		// project_id field.
		PROJECT_ID = 2131690435;
		PROJECT_LDAP_PRIVILEGE_ERROR = 2131690436;
		PROJECT_NOT_FOUND_FOR_X = 2131690437;
		PROJECT_SEARCH_DISABLED = 2131690438;
		PROMPTS = 2131690439;
		PROMPT_BETWEEN_VALUES = 2131690440;
		PROMPT_GLOBAL_ERROR_MESSAGE = 2131690441;
		PROMPT_NO_LESS_THAN_VALUE = 2131690445;
		PROMPT_NO_MORE_THAN_VALUE = 2131690446;
		QTD = 2131690448;
		QUALIFICATION_INVALID = 2131690449;
		QUARTERS = 2131690450;
		RANGE_SLIDER_TEXT = 2131690451;
		RANK = 2131690452;
		REACH_LIMIT = 2131690453;
		RECALCULATE_DEFAULT = 2131690454;
		RECENTS_CATEGORY_TITLE = 2131690456;
		RECOMMENDATIONS_NOT_SUPPORTED = 2131690457;
		RECOMMENDATIONS_OFFLINE_MESSAGE = 2131690458;
		RECONCILE = 2131690459;
		RECONFIG_APP_CONFIRM = 2131690460;
		RECONFIG_APP_TO_SERVER_X_CONFIRM = 2131690461;
		REDO_SEARCH = 2131690464;
		REFRESH = 2131690465;
		REMAIN_SIZE = 2131690468;
		REMOVE_FROM_FAVORITES = 2131690470;
		REMOVE_FROM_GROUP = 2131690471;
		RENAME_DOSSIER_FAILED = 2131690473;
		RENAME_DOSSIER_FAILED_ERROR_1 = 2131690474;
		RENAME_DOSSIER_FAILED_ERROR_2 = 2131690475;
		REPORTS = 2131690479;
		// Only three of the four REQUEST_FOR_ fields appear here, RUN_DOSSIER at 2131690482,
		// RUN_RSD at 2131690484 and USE_MOBILE at 2131690485. The fourth reads R.string on its
		// declaration.
		REQUEST_FOR_RUN_DOSSIER_PRIVILEGE = 2131690482;
		REQUEST_FOR_RUN_RSD_PRIVILEGE = 2131690484;
		REQUEST_FOR_USE_MOBILE_PRIVILEGE = 2131690485;
		REQUEST_PRIVILEGE_MAIL_SUBJECT = 2131690486;
		REQUIRED = 2131690487;
		RESTORE_CONFIGURATION_AND_TRY_LATER = 2131690492;
		RETRIEVING_CERTIFICATE = 2131690494;
		RETRY = 2131690496;
		RSD_ANNOTATION_FAILED = 2131690497;
		RSD_ANNOTATION_UNSUPPORTED = 2131690498;
		RSD_SCREENSHOT_SHARING_FAILED = 2131690499;
		RSD_SCREENSHOT_SHARING_UNSUPPORTED = 2131690500;
		SAVE_PHOTO_DENIED_MSG = 2131690502;
		SCALE_TO_PAGE_WIDTH = 2131690503;
		SCAN_AGAIN_IN_CAPITAL = 2131690504;
		SEARCH = 2131690505;
		SEARCH_BOX_SELECTOR_NOT_SUPPORT = 2131690507;
		SEARCH_ENGINE_NOT_STARTED = 2131690508;
		SEARCH_NO_MATCH = 2131690509;
		SECOND_AGO = 2131690512;
		SELECTED_NUMBER = 2131690517;
		SELECTED_NUM_IN_GROUP = 2131690518;
		SELECT_AN_END_DATE = 2131690522;
		SELECT_A_START_DATE = 2131690524;
		SELECT_DATE = 2131690525;
		SELECT_MORE_ELEMENTS = 2131690527;
		SELECT_ONE_ELEMENT = 2131690528;
		SELECT_SOME_AT_LEAST = 2131690529;
		SELECT_SOME_MORE = 2131690530;
		SEND_CAPITAL = 2131690531;
		SEND_EMAIL = 2131690532;
		SEND_REQUEST_CAPITAL = 2131690533;
		SERVER_ALIAS_SAME = 2131690536;
		SERVER_AUTHENTICATION = 2131690537;
		SERVER_CERTIFICATE_ERROR_EMAIL_CONTENT = 2131690538;
		SERVER_DEFAULT_PASSWORD = 2131690544;
		SERVER_DEFAULT_PASSWORD_DEFAULT = 2131690545;
		SERVER_DEFAULT_USERNAME = 2131690546;
		SERVER_DEFAULT_USERNAME_DEFAULT = 2131690547;
		SERVER_ERROR = 2131690548;
		SERVER_ERROR_BUSY = 2131690549;
		SERVER_ERROR_EMAIL_CONTENT = 2131690550;
		SERVER_ERROR_OCCURRED = 2131690553;
		SERVER_ERROR_TITLE = 2131690554;
		SERVER_EXISTED = 2131690555;
		SERVER_INFO_FORMAT_INCORRECT = 2131690556;
		SERVER_NAME = 2131690557;
		SERVER_NOT_CONNECTED_MESSAGE = 2131690559;
		SERVER_TRUST_ERROR = 2131690560;
		SERVER_TRUST_ERROR_LONG = 2131690561;
		SESSION_TIME_OUT_AND_LOG_IN = 2131690562;
		SETTINGS = 2131690563;
		SETTINGS_EMPTY_TEXT = 2131690564;
		SHARE = 2131690566;
		SHARED_WITH_ME_CAPITAL = 2131690568;
		SHARE_BODY = 2131690569;
		SHARE_BOOKMARK_EMAIL_CONTENT_WITH_MULTIPLE_BOOKMARKS = 2131690571;
		SHARE_BOOKMARK_EMAIL_CONTENT_WITH_ONE_BOOKMARK = 2131690572;
		SHARE_DOCUMENT = 2131690577;
		SHARE_DOSSIER = 2131690578;
		SHARE_DOSSIER_TOOLTIP_INFO = 2131690579;
		SHARE_VIA = 2131690585;
		SHARE_WITH = 2131690586;
		SOCIAL_NUMBER_DIGITS = 2131690590;
		SOCIAL_NUMBER_INVALID = 2131690591;
		SOME_MORE_TO_GO = 2131690592;
		SORT_AND_FILTER = 2131690594;
		SORT_BY_NEWEST = 2131690596;
		SORT_BY_OLDEST = 2131690597;
		SPLASH_COPYRIGHT = 2131690599;
		SSO_FORM_AUTHENTICATION_ERROR = 2131690601;
		STANDARD = 2131690602;
		START_ANNOTATION_BELOW_OR_TAP_TO_ADD_COMMENT = 2131690603;
		START_TO_SUBMIT_TRANSACTIONS = 2131690605;
		STATUS = 2131690606;
		SUBMIT_CONFIRMATION = 2131690609;
		SUBMIT_DEFAULT = 2131690610;
		SUBSCRIPTION = 2131690611;
		SUBSCRIPTION_REFRESH_MESSAGE = 2131690612;
		SUBSCRIPTION_TITLE = 2131690613;
		SUCCEED_TO_SUBMIT_X_TRANSACTIONS = 2131690614;
		SUCCESS = 2131690615;
		SWITCH_SERVER_MESSAGE = 2131690617;
		SWITCH_TO_ANOTHER_SERVER = 2131690618;
		TAKE_PHOTO = 2131690622;
		TAKING_PHOTO_DISABLED_MSG = 2131690623;
		TAP_AND_HOLD_TO_ADD_COMMENT_MSG = 2131690624;
		TAP_TO_LOCATE_CURRENT = 2131690627;
		TAP_TO_REFRESH = 2131690628;
		TAP_TO_RETRY = 2131690629;
		TESTING_CONNECTION = 2131690637;
		THE_MAX_NUM_IS = 2131690641;
		THE_MIN_NUM_IS = 2131690642;
		THE_URL_IS_INVALID = 2131690643;
		THIS_FIELD_CONTAINS_INVALID_CHARACTERS = 2131690646;
		// Written in name order next to THIS_FIELD_CONTAINS_INVALID_CHARACTERS, regardless of
		// where the field is declared.
		THIS_FIELD_IS_REQUIRED = 2131690647;
		TIMEOUT_DOWNLOAD_FILE = 2131690648;
		TITLE_CAMERA_FRAMEWORK_BUG = 2131690651;
		TITLE_GMAP_INSTALL_UPDATE = 2131690653;
		TITLE_LOCATION_SERVICES = 2131690654;
		TITLE_LOCATION_SERVICE_DISABLED = 2131690655;
		TODAY = 2131690656;
		TODAY_TIMESTAMP = 2131690657;
		TOP = 2131690659;
		TOTAL_N_MESSAGES = 2131690660;
		TRANSACTION_NO_PRIVILEGE_DIALOG_CONTENT = 2131690666;
		TRANSACTION_NO_PRIVILEGE_DIALOG_CONTENT_ERROR_MESSAGE_CONTENT = 2131690667;
		TRANSACTION_NO_PRIVILEGE_DIALOG_CONTENT_SERVER_NAME = 2131690668;
		TRANSACTION_NO_PRIVILEGE_DIALOG_TITLE = 2131690670;
		TRANSACTION_SUBMIT_RESULT = 2131690671;
		TRANSACTION_SUBMIT_SUCCESS = 2131690672;
		TRUSTED = 2131690673;
		TRY_AGAIN = 2131690675;
		TRY_AGAIN_CAPITAL = 2131690676;
		TUTORIALS_BOOKMARKS_DESCRIPTION = 2131690677;
		TUTORIALS_DOSSIER_DESCRIPTION_1 = 2131690679;
		TUTORIALS_DOSSIER_DESCRIPTION_2 = 2131690680;
		TUTORIALS_DOSSIER_DESCRIPTION_3 = 2131690681;
		TUTORIALS_DOSSIER_TITLE_1 = 2131690682;
		TUTORIALS_DOSSIER_TITLE_2 = 2131690683;
		TUTORIALS_DOSSIER_TITLE_3 = 2131690684;
		TUTORIALS_LIBRARY_DISMISS = 2131690686;
		TUTORIALS_SKIP = 2131690694;
		TYPE = 2131690699;
		UNABLE_TO_OPEN_A_DOSSIER = 2131690700;
		UNAUTHORIZED_MESSAGE = 2131690702;
		UNAUTHORIZED_TITLE = 2131690703;
		UNFAVORITE_FAILED = 2131690705;
		UNSET = 2131690707;
		UNSUPPORTED_LINK = 2131690708;
		UNSUPPORTED_LINK_ERROR_CONTENT = 2131690709;
		UNSUPPORTED_LINK_ERROR_MESSAGE = 2131690710;
		UNSUPPORTED_PROMPT = 2131690711;
		UPDATED = 2131690712;
		UPDATED_ALREADY = 2131690713;
		UPDATE_INTERVAL = 2131690715;
		UPDATE_INTERVAL_IN_HOURS = 2131690716;
		UPGRADE = 2131690717;
		UPGRADE_SERVER_TO_LOAD_HOME_SCREEN = 2131690718;
		USER_ACCOUNT = 2131690720;
		USER_DISABLED_ERROR = 2131690722;
		USER_NAME = 2131690723;
		USER_NOT_LINKED_ERROR = 2131690724;
		USER_PRIVILEGE_MISSING_ERROR = 2131690727;
		USE_BADGE_TO_SCAN_QR_CODE = 2131690728;
		VALUE_TOO_BIG = 2131690731;
		VALUE_TOO_SMALL = 2131690732;
		VERIFY_AND_RETRY_F0R_INCORRECT_CREDENTIALS = 2131690733;
		VERSION_WARNING = 2131690735;
		VERSION_WARNING_SHORT = 2131690736;
		VIDEO_DOWNLOADING = 2131690737;
		VIEWED = 2131690738;
		VIEW_SELECTED = 2131690746;
		VI_NOT_SUPPORTED_MSG = 2131690747;
		WAIT = 2131690748;
		WANT_TO_OPEN_DOSSIER = 2131690752;
		WARNINGS = 2131690754;
		WEB_AUTHENTICATION_ERROR = 2131690755;
		WEB_DAV_RESOURCE_NOT_FOUND = 2131690756;
		WEEKS = 2131690757;
		WINDOWS = 2131690760;
		WRITE_A_CAPTION = 2131690764;
		X_ATTEMPTS_REMAIN_BEFORE_THE_APPLICATION_DATA_IS_RESTORED = 2131690766;
		X_NEW_NOTIFICATIONS = 2131690767;
		YEARS = 2131690768;
		YEAR_AGO = 2131690769;
		YES = 2131690771;
		YESTERDAY = 2131690772;
		YESTERDAY_TIMESTAMP = 2131690773;
		YOUR_X_APP_SESSION_WILL_EXPIRE_SOON = 2131690775;
		YOU_ARE_INVITED_TO_X_ = 2131690777;
		YOU_HAVE_NEW_MESSAGE = 2131690778;
		YTD = 2131690779;
		ZIP_CODE_DIGITS = 2131690780;
		Z_TO_A = 2131690781;
		// The first lowercase assignment, 2131690782, one after Z_TO_A. The lowercase blank finals
		// that follow keep increasing in ASCII name order.
		a_to_z_order = 2131690782;
		action_bar_clear_all_icon = 2131690811;
		action_bar_home_icon = 2131690812;
		action_bar_select_all_icon = 2131690813;
		app_name = 2131690817;
		app_tag = 2131690818;
		ascend_sort_icon = 2131690820;
		ascending_order = 2131690821;
		attributes_icon = 2131690822;
		back_button = 2131690824;
		bs_subscription_text = 2131690826;
		bullet_icon = 2131690827;
		check_icon_text = 2131690836;
		checkbox_checked_icon = 2131690837;
		checkbox_unchecked_icon = 2131690838;
		csr_text_last_refresh = 2131690860;
		csr_text_state_complete = 2131690861;
		csr_text_state_normal = 2131690862;
		csr_text_state_ready = 2131690863;
		csr_text_state_refresh = 2131690864;
		debug = 2131690866;
		defaultNotificationChannelId = 2131690867;
		default_chapter_name = 2131690869;
		descend_sort_icon = 2131690871;
		descending_order = 2131690872;
		dossier_collapse_all_icon = 2131690874;
		dossier_collapse_icon = 2131690875;
		dossier_detail_filter_panel_search_box_icon_back = 2131690876;
		dossier_detail_filter_panel_search_box_icon_search = 2131690878;
		dossier_expand_all_icon = 2131690881;
		dossier_expand_icon = 2131690882;
		dossier_export_pdf_file = 2131690883;
		dossier_help_url = 2131690885;
		dossier_legal_url = 2131690888;
		dossier_no_image = 2131690893;
		dossier_share_mstr_file = 2131690899;
		dossier_version = 2131690903;
		down_arrow = 2131690905;
		download_percentage = 2131690910;
		drawer_all_library_icon = 2131690912;
		drawer_downloads_icon = 2131690914;
		drawer_recents_icon = 2131690917;
		drop_down_in_pdf_options_collapsed = 2131690919;
		drop_down_in_pdf_options_not_collapsed = 2131690920;
		err_ex_airplane_mode = 2131690922;
		err_ex_null_host_name = 2131690923;
		err_ex_out_of_memory = 2131690924;
		err_ex_socket_exception = 2131690925;
		err_ex_socket_timeout = 2131690926;
		external_url_scheme = 2131690928;
		favorite_fill_icon = 2131690934;
		favorite_line_icon = 2131690935;
		filter_filled_icon_text = 2131690937;
		font_family_light = 2131690943;
		font_family_medium = 2131690944;
		font_family_regular = 2131690945;
		gcm_defaultSenderId = 2131690948;
		geo_icon_default = 2131690950;
		geo_icon_location_found = 2131690951;
		group_add_to_group_icon = 2131690957;
		group_check_mark = 2131690958;
		group_delete_icon = 2131690959;
		group_favorite_icon = 2131690961;
		group_multi_select_icon = 2131690962;
		group_remove_from_group_icon = 2131690963;
		group_reset_icon = 2131690964;
		group_share_icon = 2131690965;
		group_unfavorite_icon = 2131690966;
		guest_info_icon_text = 2131690967;
		hostsOfHTMLFormAuthentication = 2131690969;
		icon_barcode = 2131690976;
		icon_certified = 2131690979;
		icon_chapter_text = 2131690980;
		icon_check_circle_empty = 2131690981;
		icon_check_mark = 2131690982;
		icon_edit_btn = 2131690988;
		icon_edit_mode_switch = 2131690989;
		icon_favorite_fill_btn = 2131690991;
		icon_favorite_line_btn = 2131690992;
		icon_flashlight_off = 2131690993;
		icon_flashlight_on = 2131690994;
		icon_font_file_name = 2131690995;
		icon_page_text = 2131691002;
		icon_radio_button = 2131691004;
		icon_rsd = 2131691008;
		icon_sound_off = 2131691010;
		icon_sound_on = 2131691011;
		importantNotificationChannelId = 2131691018;
		indeterminate_icon = 2131691019;
		info_window_close = 2131691020;
		less_than_or_equal_max = 2131691024;
		logReportUrl = 2131691027;
		metrics_icon = 2131691032;
		min_to_max = 2131691034;
		mobile_learn_more_url = 2131691035;
		more_than_or_equal_min = 2131691037;
		num_up_icon = 2131691041;
		num_user_icon = 2131691042;
		oidcCallBackURLScheme = 2131691045;
		owner_icon = 2131691046;
		platform_external_url_schema = 2131691054;
		private_channel_user_info_icon_text = 2131691056;
		prompt_threshold_to_display_max_length_ = 2131691058;
		rsd_close_button = 2131691062;
		selector_selected_icon = 2131691070;
		share_icon = 2131691073;
		some_out_of_max = 2131691075;
		source_format_locale = 2131691078;
		systemBrowserCallBackURLScheme = 2131691082;
		target_format_locale = 2131691083;
		up_arrow = 2131691087;
		up_icon = 2131691088;
		userDefinedMaxPinchZoomFactor = 2131691091;
		user_default_icon = 2131691092;
		user_icon = 2131691093;
		usher_app_scheme = 2131691095;
		usher_google_play_url = 2131691096;
		usher_market_url = 2131691097;
		usher_scheme = 2131691098;
		usher_scheme_dossierspec = 2131691099;
		viz_headers_icon = 2131691100;
		// The final assignment sets the largest value in the class, 2131691102. The block must
		// assign every blank final declared above before it closes.
		z_to_a_order = 2131691102;
	}
}
