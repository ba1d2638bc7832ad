/*
 * Collects the string keys, collection and sub-collection names, intent extras, login-type tags
 * and request codes shared across the app, so code that writes and code that reads the same data
 * use identical values. Two static helpers sit beside them: one computes local midnight at the
 * start of the current week, the other returns the sub-collection name to use for common player
 * data.
 */
package ua.com.peltador.bluetooth_chess.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class Constants {

    public static final String URL_APP_LINK = "https://play.google.com/store/apps/details?id=ua.com.peltador.bluetooth_chess";

    public static final String NOTIFICATION = "NOTIFICATION";
    public static final String EVENT_TYPE = "EVENT_TYPE";
    public static final String TYPE_REQUEST_GAME = "TYPE_REQUEST_GAME";
    public static final String TYPE_REQUEST_MESSAGE = "TYPE_REQUEST_MESSAGE";
    public static final String TYPE_REQUEST_FRIEND = "TYPE_REQUEST_FRIEND";
    public static final String ANONYMOUS = "ANONYMOUS";
    public static final int ACTIVITY_SHARE_RESULT = 100;
    public static final int ID_FRAGMENT_GAME_LIST = 0;
    public static final int ID_FRAGMENT_INCOME_REQUESTS = 1;

    public static final String FIELD_VERSION_CODE = "version_code";
    public static final String COLLECTION_ALERTS_NEW_MESSAGES = "COLLECTION_ALERTS_NEW_MESSAGES";
    public static final String COLLECTION_MESSAGES = "COLLECTION_MESSAGES";
    public static final String COLLECTION_ONLINE_PLAYERS = "online-players-1";

    public static final String COLLECTION_PLAYERS_COMMON = "COLLECTION_PLAYERS_COMMON";
    public static final String SUBCOLLECTION_COMMON_JUNE_19 = "JUNE_19";
    public static final String SUBCOLLECTION_COMMON_OCTOBER_18 = "OCTOBER_18";

    public static final String ASKED = "ASKED";
    public static final String ASK = "ASK";

    public static final String COLLECTION_FRIENDS = "COLLECTION_FRIENDS";
    public static final String COLLECTION_OUTCOME_REQUESTS = "OUTCOME_REQUESTS";
    public static final String COLLECTION_INCOME_REQUESTS = "INCOME_REQUESTS";

    public static final String EXTRA_LOGIN_TYPE = "EXTRA_LOGIN_TYPE";
    public static final String EXTRA_PROFILE_ID = "EXTRA_PROFILE_ID";
    public static final String EXTRA_POST_KEY = "EXTRA_POST_KEY";
    public static final String EXTRA_NEW_TOKEN = "EXTRA_NEW_TOKEN";
    public static final String FIELD_USER_ONLINE = "isUserOnlineInt";

    public static final String LOGIN_TYPE_GOOGLE = "LOGIN_TYPE_GOOGLE";
    public static final String LOGIN_TYPE_FACEBOOK = "LOGIN_TYPE_FACEBOOK";
    public static final String LOGIN_TYPE_ANONYMOUS = "LOGIN_TYPE_ANONYMOUS";

    public static final String COLLECTION_FRIEND_REQUESTS_COMMON = "FRIENDS_REQUESTS_COMMON";
    public static final String COLLECTION_FRIEND_REQUESTS_OUTCOME = "FRIENDS_REQUESTS_OUTCOME";
    public static final String COLLECTION_FRIEND_REQUESTS_INCOME = "FRIENDS_REQUESTS_INCOME";
    /**
     * Holds the same string as SUBCOLLECTION_COMMON_JUNE_19, so code using either constant
     * addresses the same sub-collection.
     */
    public static final String SUBCOLLECTION_ONLINE_USERS = "JUNE_19";

    public static final String FCM_KEY = "YOUR_FCM_SERVER_KEY";
    /**
     * Base address of the FCM service; the trailing slash lets relative endpoint paths be joined
     * onto it.
     */
    public static final String URL_FCM = "https://fcm.googleapis.com/";

    /**
     * @return start of the first day of the current week, in milliseconds.
     **/
    public static long getFirstDayOfWeekGregorian() {
        // Locale.US makes getFirstDayOfWeek return Sunday whatever the device locale is, while the
        // default time zone keeps the result in local time.
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getDefault(), Locale.US);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        // Together with the hour set to 0, clearing these fields moves the time to 00:00:00.000 of
        // today before the day is shifted.
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        int firstDayWeek = calendar.getFirstDayOfWeek();
        // Setting DAY_OF_WEEK keeps the current week: on a Wednesday at 15:42 the calendar
        // resolves to the preceding Sunday at 00:00:00.000, and on a Sunday it stays on that same
        // day.
        calendar.set(Calendar.DAY_OF_WEEK, firstDayWeek);
        return calendar.getTimeInMillis();
    }


    public static String getSubCollection() {
        // Always returns this fixed name; the other common sub-collection constant is not selected
        // by any branch here.
        return SUBCOLLECTION_COMMON_JUNE_19;
    }
}
