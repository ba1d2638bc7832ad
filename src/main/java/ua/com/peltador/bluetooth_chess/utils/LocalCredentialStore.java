/*
 * Keeps a username, a push token and a show-declined flag in the SharedPreferences instance it is
 * given, writing each value with a synchronous commit and reading it back with a fallback when the
 * key is absent.
 */
package ua.com.peltador.bluetooth_chess.utils;

import android.content.SharedPreferences;

public class LocalCredentialStore {
    private SharedPreferences prefs;
    private static final String FCM_TOKEN = "FCM_TOKEN";
    private static final String SETTING_SHOW_DECLINED = "SETTING_SHOW_DECLINED";
    public static final String USERNAME = "USERNAME";

    public LocalCredentialStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Removes only the username; the stored token and the show-declined setting survive a clear.
     */
    public void clear() {
        SharedPreferences.Editor e = prefs.edit();
        e.remove(USERNAME);
        // commit blocks the calling thread until the change is stored.
        e.commit();
    }

    public void saveUsername(String username) {
        SharedPreferences.Editor e = prefs.edit();
        e.putString(USERNAME, username);
        e.commit();
    }

    public String getUsername() {
        // An empty string, not null, means no username has been saved.
        return prefs.getString(USERNAME, "");
    }
    public Boolean getSettingShowDeclined() {
        // Defaults to false until saveSettingShowDeclined has stored a value.
        return prefs.getBoolean(SETTING_SHOW_DECLINED, false);
    }
    public void saveToken(String token) {
        SharedPreferences.Editor e = prefs.edit();
        e.putString(FCM_TOKEN, token);
        e.commit();
    }
    public void saveSettingShowDeclined(Boolean showDeclined) {
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(SETTING_SHOW_DECLINED, showDeclined);
        e.commit();
    }
    public String getFCMToken() {
        return prefs.getString(FCM_TOKEN, "");
    }

}
