/*
 * Gathers the shared keys, templates and numbers of the app: preference keys, GCM push keys,
 * action names, REST paths and query templates, HTTP header names and values, OAuth form fields,
 * JSON field names for users, requests, events, devices, subscriptions and photos, command codes,
 * fragment and intent tags, and timing and message settings. The string and number literals are
 * compile-time constants that javac copies into each class reading them, so a change takes effect
 * only after those classes are recompiled. API_BASE_URL and API_PHOTOS_URL are read from system
 * properties once, when the class initialises. Several names share the same text, such as
 * USER_CREDITS and SUBSCRIPTION_CREDITS, which are both credits.
 */
package it.lannora.gt13_9;

public class Constants {
    //-------------------------------------------------------------------PREFERENCES

    public static final String PREF_NOTIFICATION_STATE = "pref_notification";
    /**
     * Preference values are found by exact key text, so renaming a key leaves anything saved under
     * the old key unreachable.
     */
    public static final  String PREF_NOTIFICATION_SOUND_EN = "pref_notification_sound";
    public static final String PREF_NOTIFICATION_SOUND_URI = "pref_notification_sound_selection";
    public static final String PREF_NOTIFICATION_VIBRATION_EN = "pref_notification_vibration";
    //-------------------------------------------------------------------PLAY SERVICE
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * The key names here are lowercase, while GCM_NOTIFICATION_TYPE_EVENT and _REQUEST are
     * uppercase, so a case-sensitive equals between a key and one of those values never matches.
     */
    public static final String GCM_NOTIFICATION_TYPE = "type";
    public static final String GCM_NOTIFICATION_EVENT = "event";
    public static final String GCM_NOTIFICATION_REQUEST = "request";
    public static final String GCM_NOTIFICATION_TYPE_EVENT = "EVENT";
    public static final String GCM_NOTIFICATION_TYPE_REQUEST = "REQUEST";
    public static final String GCM_NOTIFICATION_USER_ID = "user_id";
    public static final String GCM_NOTIFICATION_DEVICE = "device";
    public static final String GCM_NOTIFICATION_SUBSCRIPTION = "subscription";

    //-------------------------------------------------------------------ACTIONS
    public static final String ACTION_COMMANDS = "commands";
    public static final String ACTION_DEVICES = "devices";
    public static final String ACTION_EVENTS = "events";
    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_REFRESH = "refresh";
    public static final String ACTION_REGISTER = "register_mobile";
    public static final String ACTION_REQUESTS = "requests";
    public static final String ACTION_USER = "user";

    //-------------------------------------------------------------------API
    public static final String API_BASE_URL = System.getProperty("api.base.url", "https://www.alarmservice.example/api");
    /**
     * Paths are appended to API_BASE_URL. The system properties api.base.url and api.photos.url,
     * when set, point the base and the photos template at another server.
     */
    public static final String API_AUTH_URL = "/oauth/access_token";
    public static final String API_GCM_REGISTER_URL = "/mobiles";
    public static final String API_EVENTS_URL = "/events";
    public static final String API_USERS_URL = "/users";
    public static final String API_SUBSCRIPTIONS_URL = "/subscriptions";
    /**
     * The explicit indexes %1$s and %2$s pick the arguments by position:
     * String.format(API_DEVICE_EVENTS_PAGE_URL, "7", 2) gives /events?device_id=7&page=2.
     * String.format does no URL encoding of the arguments.
     */
    public static final String API_DEVICE_EVENTS_URL = "/events?device_id=%1$s";
    public static final String API_DEVICE_REQUESTS_URL = "/requests?device_id=%1$s";
    public static final String API_DEVICE_EVENTS_PAGE_URL = "/events?device_id=%1$s&page=%2$s";
    public static final String API_DEVICE_REQUESTS_PAGE_URL = "/requests?device_id=%1$s&page=%2$s";
    public static final String API_REQUESTS_URL = "/requests";
    public static final String API_COMMANDS_URL = "/commands";
    /**
     * A full URL template rather than a path for API_BASE_URL. String.format fills %1$s and %2$s
     * in order, joined by a hyphen before .jpg.
     */
    public static final String API_PHOTOS_URL = System.getProperty("api.photos.url", " https://s3-eu-west-1.amazonaws.com/sample-bucket/photos/%1$s-%2$s.jpg");

    //-------------------------------------------------------------------API Headers keys
    public static final String API_HEADER_KEY_AUTH = "Authorization";
    public static final String API_HEADER_KEY_ACCEPT = "Accept";
    public static final String API_HEADER_KEY_CONTENT_TYPE = "Content-Type";

    //-------------------------------------------------------------------API Headers values
    public static final String API_HEADER_DESC_ACCEPT = "application/json";
    public static final String API_HEADER_DESC_CONTENT_JSON = "application/json";
    public static final String API_HEADER_DESC_CONTENT_X_WWW = "application/x-www-form-urlencoded";

    //-------------------------------------------------------------------API Parameters keys
    public static final String API_PARAMS_KEY_USER = "username";
    public static final String API_PARAMS_KEY_PWD = "password";
    public static final String API_PARAMS_KEY_CLIENT = "client_id";
    public static final String API_PARAMS_KEY_CLIENT_SECRET = "client_secret";
    public static final String API_PARAMS_KEY_GRANT = "grant_type";
    public static final String API_PARAMS_KEY_REFRESH_TOKEN = "refresh_token";
    public static final String API_PARAMS_KEY_TOKEN = "token";
    public static final String API_PARAMS_KEY_MODEL = "model";
    public static final String API_PARAMS_KEY_PLATFORM = "platform";
    public static final String API_PARAMS_KEY_DEVICE = "device_id";
    public static final String API_PARAMS_KEY_ORIGIN = "origin";
    public static final String API_PARAMS_KEY_CMD = "command";
    public static final String API_PARAMS_KEY_PAR = "params";

    //-------------------------------------------------------------------API Parameters values
    public static final String API_PARAMS_DESC_GRANT_PWD = "password";
    public static final String API_PARAMS_DESC_CLIENT = "mobile_app";
    public static final String API_PARAMS_DESC_CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    public static final String API_PARAMS_DESC_GRANT_REFRESH = "refresh_token";
    public static final String API_PARAMS_DESC_PLATFORM = "ANDROID";
    public static final String API_PARAMS_DESC_ORIGIN = "MOBILE_ANDROID_USER";
    /**
     * Command codes sent under the command key. STR_REQUESTS below lists the same nine in this
     * order.
     */
    public static final String API_PARAMS_DESC_CMD_ARM_ALL = "ENABLE_ALARM_FULL";
    public static final String API_PARAMS_DESC_CMD_ARM_A = "ENABLE_ALARM_A";
    public static final String API_PARAMS_DESC_CMD_ARM_B = "ENABLE_ALARM_B";
    public static final String API_PARAMS_DESC_CMD_DISARM = "DISABLE_ALARM";
    public static final String API_PARAMS_DESC_CMD_PANIC = "PANIC";
    public static final String API_PARAMS_DESC_CMD_INFO = "INFO";
    public static final String API_PARAMS_DESC_CMD_AUX_ON = "ENABLE_AUX";
    public static final String API_PARAMS_DESC_CMD_AUX_OFF = "DISABLE_AUX";
    public static final String API_PARAMS_DESC_CMD_PHOTO = "TAKE_PHOTO";

    //-------------------------------------------------------------------API JSON Parameters
    public static final String JSON_LINKS = "_links";
    public static final String JSON_OBJECT = "_embedded";
    public static final String JSON_HREF = "href";
    /**
     * Paging counters read from list responses, alongside the next link.
     */
    public static final String JSON_TOTAL_ITEMS = "total_items";
    public static final String JSON_PAGE_SIZE = "page_size";
    public static final String JSON_PAGES = "page_count";
    public static final String LINK_NEXT = "next";
    public static final String LINK_SELF = "self";

    //-------------------------------------------------------------------Login Token
    public static final String AUTH_ACCESS_TOKEN = "access_token";
    public static final String AUTH_REFRESH_TOKEN = "refresh_token";
    public static final String AUTH_EXPIRES_TOKEN = "expires_in";
    public static final String AUTH_TYPE_TOKEN = "token_type";
    public static final String AUTH_SCOPE_TOKEN = "scope";

    //-------------------------------------------------------------------User
    public static final String USER_ID = "id";
    /**
     * Same text as SUBSCRIPTION_CREDITS, which is the key ApplicationData reads from the user info
     * JSON.
     */
    public static final String USER_CREDITS = "credits";
    public static final String USER_MOBILE = "mobile";
    public static final String USER_FIRSTNAME = "firstname";
    public static final String USER_LASTNAME = "lastname";
    public static final String USER_MAIL = "email";
    public static final String USER_COMPANY = "company";
    public static final String USER_TYPE = "user_type";

    // Array
    public static final String USERS_ARRAY = "users";
    //-------------------------------------------------------------------REQUESTS
    public static final String REQUESTS_ID = "id";
    /**
     * Fields of one request object in the list held under REQUESTS_ARRAY.
     */
    public static final String REQUESTS_STATUS = "status";
    public static final String REQUESTS_DEVICE_ID = "device_id";
    public static final String REQUESTS_COMMAND = "command";
    public static final String REQUESTS_PARAMS = "params";
    public static final String REQUESTS_ORIGIN = "origin";
    public static final String REQUESTS_RINGED = "ringed_at";
    public static final String REQUESTS_RESULT = "result";
    public static final String REQUESTS_CREATED = "created_at";
    public static final String REQUESTS_UPDATED = "updated_at";
    public static final String REQUESTS_ALIAS = "alias";
    // Array
    public static final String REQUESTS_ARRAY = "commands";

    //-------------------------------------------------------------------EVENTS
    public static final String EVENT_ID = "id";
    public static final String EVENT_DEVICE_ID = "device_id";
    public static final String EVENT_CREATED_AT = "created_at";
    /**
     * The EVENT_ST_ keys carry the same texts as the DEVICE_ST_ keys, so one set of status names
     * fits both event and device objects.
     */
    public static final String EVENT_ST_DOCTOR = "doctor_status";
    public static final String EVENT_ST_ALZHEIMER = "alzheimer_status";
    public static final String EVENT_ST_SENIOR = "senior_status";
    public static final String EVENT_ST_ALARM = "alarm_status";
    public static final String EVENT_ST_SYSTEM = "system_status";
    public static final String EVENT_ST_INPUT = "input_status";
    public static final String EVENT_ST_ERROR = "error_status";
    public static final String EVENT_CALL_REASON = "call_reason";
    public static final String EVENT_RTC = "rtc";
    // Array
    public static final String EVENTS_ARRAY = "events";
    /**
     * Nested inside an event object, next to the status fields.
     */
    public static final String EVENT_DATA = "data";
    public static final String EVENT_PHOTOS = "photos";

    //-------------------------------------------------------------------DEVICE
    public static final String DEVICE_ID = "id";
    /**
     * ApplicationData.jSonNotContainsDevice compares this field inside each subscription's device
     * object with the name it is given.
     */
    public static final String DEVICE_SERIAL = "serial_no";
    public static final String DEVICE_SIM = "sim_no";
    public static final String DEVICE_ST_ADDON = "addon_status";
    public static final String DEVICE_ST_DOCTOR = "doctor_status";
    public static final String DEVICE_ST_ALZHEIMER = "alzheimer_status";
    public static final String DEVICE_ST_SENIOR = "senior_status";
    public static final String DEVICE_ST_SYSTEM = "system_status";
    public static final String DEVICE_ST_INPUT = "input_status";
    public static final String DEVICE_ST_ALARM = "alarm_status";

    public static final String DEVICE_ST_ERROR = "error_status";
    public static final String DEVICE_WARNING = "warning_status";
    public static final String DEVICE_ARMED = "armed_status";
    public static final String DEVICE_ALIAS = "alias";
    public static final String DEVICE_CSQ = "csq";
    public static final String DEVICE_UPDATED_AT = "updated_at";
    public static final String DEVICE_UPDATED_AT_LONG = "updated_at_long";

    // Enabled en_events
    public static final String DEVICE_ST_EN_CONFIG = "en_configurations";
    public static final String DEVICE_ST_EN_FUNCTIONS = "en_functions";
    public static final String DEVICE_ST_EN_ANOMALIES = "en_anomalies";
    public static final String DEVICE_ST_EN_ALARMS = "en_alarms";
    public static final String DEVICE_ST_EN_CONFIG2 = "en_configurations2";
    public static final String DEVICE_ST_EN_FUNCTIONS_MEM = "en_functions_mem";
    public static final String DEVICE_ST_EN_ALARMS_MEM = "en_alarms_mem";
    public static final String DEVICE_ST_EN_ALARMS_CALL = "en_alarms_call";
    public static final String DEVICE_ST_EN_ANOMALIES_CALL = "en_anomalies_call";
    public static final String DEVICE_ST_EN_FUNCTIONS_CALL = "en_functions_call";
    public static final String DEVICE_ST_EN_ANOMALIES_MEM = "en_anomalies_mem";

    //-------------------------------------------------------------------DEVICES ARRAY
    public static final String SUBSCRIPTIONS_ARRAY = "subscriptions";
    public static final String SUBSCRIPTIONS_DEVICE = "device";
    public static final String SUBSCRIPTIONS_USER = "user";
    public static final String SUBSCRIPTION_CREDITS = "credits";
    public static final String SUBSCRIPTION_ALIAS = "alias";
    public static final String SUBSCRIPTION_USER = "user_id";
    // Time definitions
    public static final long DEVICE_TIME_LAST_UPDATE = 14400000; // --> 4ore
    /**
     * 30 × 60 × 1000 = 1,800,000 milliseconds, one eighth of DEVICE_TIME_LAST_UPDATE.
     */
    public static final long DEVICE_TIME_LAST_UPDATE_LOCK = 1800000; // --> 30min

    //-------------------------------------------------------------------PHOTO
    public static final String PHOTO_EVENT_ID = "event_id";
    public static final String PHOTO_ID = "id";
    public static final String PHOTO_CREATED_AT = "created_at";
    public static final String PHOTO_UPDATED_AT = "updated_at";
    public static final String PHOTO_KEY = "key";
    public static final String PHOTO_DESC = "PhotoDesc";
    public static final String PHOTO_JSON = "PhotoJson";

    //-------------------------------------------------------------------PARAMS
    public static final String[] STR_REQUESTS = {
            API_PARAMS_DESC_CMD_ARM_ALL,
            API_PARAMS_DESC_CMD_ARM_A,
            API_PARAMS_DESC_CMD_ARM_B,
            API_PARAMS_DESC_CMD_DISARM,
            API_PARAMS_DESC_CMD_PANIC,
            API_PARAMS_DESC_CMD_INFO,
            API_PARAMS_DESC_CMD_AUX_ON,
            API_PARAMS_DESC_CMD_AUX_OFF,
            API_PARAMS_DESC_CMD_PHOTO
    };

    /**
     * These nine keys run in the same order as the nine codes in STR_REQUESTS, so position 3 in
     * both lists is cmd_disarming and DISABLE_ALARM. final on that array fixes only its reference;
     * its elements can still be reassigned.
     */
    final static public String
            COMMAND_ARMING_ALL = "cmd_arming_all",
            COMMAND_ARMING_A = "cmd_arming_a",
            COMMAND_ARMING_B = "cmd_arming_b",
            COMMAND_DISARMING = "cmd_disarming",
            COMMAND_PANIC = "cmd_panic",
            COMMAND_INFO = "cmd_info",
            COMMAND_AUX_ON = "cmd_aux_on",
            COMMAND_AUX_OFF = "cmd_aux_off",
            COMMAND_PHOTO = "cmd_photo";
    /**
     * As a compile-time constant false, any if block guarded by it is dead code that javac may
     * omit.
     */
    final static public boolean ENABLE_SHOW_TOAST = false;
    //-------------------------------------------------------------------FRAGMENTS TAG
    final public static String FRAGMENT_DEVICES = "Devices";
    /**
     * Plain tags compared by text, so each one must stay distinct from the others.
     */
    final public static String FRAGMENT_DEVICE = "Device";
    final public static String FRAGMENT_USER = "User";
    final public static String FRAGMENT_LOGIN = "Login";
    final public static String FRAGMENT_EVENTS = "Events";
    final public static String FRAGMENT_REQUESTS = "Requests";
    final public static String FRAGMENT_PICTURES = "Pictures";
    final public static String FRAGMENT_MESSAGE = "Message";

    //-------------------------------------------------------------------ACTIVITY ACTIONS
    public final static String INTENT_MSG = "MSG";
    /**
     * Extra keys carried between activities; the receiving side must look them up with the same
     * text.
     */
    public final static String INTENT_DEVICE_NAME = "Device_name";
    public final static String INTENT_FROM_NOTIFICATION = "fromNotification";
    public final static String INTENT_TYPE_MESSAGE = "type_Message";

    //-------------------------------------------------------------------CONFIG
    public final static int CONNECTION_CONNECT_TIMEOUT = 1000 * 60;
    /**
     * Credits at or below this count are too few to send a command.
     */
    public final static int NO_CREDIT_COMMAND = 19;
    /**
     * getCreditValueConversion tests against STRING_NULL and STRING_EMPTY before parsing and
     * returns 0 for either. STRING_SEPARATOR includes a space on each side.
     */
    public final static String STRING_EMPTY = "";
    public final static String STRING_SEPARATOR = " - ";
    public final static String STRING_NULL = "null";
    //-------------------------------------------------------------------ACTIVITY TYPE
    // MESSAGES
    public final static String MESSAGE_TYPE_ERROR = "Error";
    /**
     * Kinds of message shown to the user, plus separate action names for showing, hiding and
     * closing a message.
     */
    public final static String MESSAGE_TYPE_NONE = "None";
    public final static String MESSAGE_TYPE_INFO = "Info";
    public final static String MESSAGE_TYPE_SUCCESS = "Success";
    public final static String MESSAGE_TYPE_WARNING = "Warning";
    public final static String MESSAGE_ACTION_HIDE = "Hide";
    public final static String MESSAGE_ACTION_SHOW = "Show";
    public final static String MESSAGE_ACTION_CLOSE = "Close";
    /**
     * The two positive durations are 5000 and 2000; MESSAGE_TIME_INFINITE is zero, unlike them.
     */
    public final static int MESSAGE_TIME_LONG = 5000;
    public final static int MESSAGE_TIME_SHORT = 2000;
    public final static int MESSAGE_TIME_INFINITE = 0;
}
