/*
 * Helpers shared by the online tests. Each test starts signed out with an empty database and a
 * fresh mock server, whose base URL is published in the fcm.url system property; tearDown undoes
 * all three. signIn switches the single current user and reopens the main menu. open, shows, inRow
 * and value each drain the main looper, so posted work and database listeners run before anything
 * is read. View lookups search the view tree by displayed text.
 */
package ua.com.peltador.bluetooth_chess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import ua.com.peltador.bluetooth_chess.ui.main.MainActivity;
import ua.com.peltador.bluetooth_chess.utils.LocalCredentialStore;

/** Two users on the one stand-in database, and a notification server on this machine. */
abstract class OnlineTestSupport {
    final MockWebServer fcm = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().removeValue();
        // One empty JSON reply is queued before start, so the first request the server receives
        // gets it.
        fcm.enqueue(new MockResponse().setBody("{}"));
        fcm.start();
        System.setProperty("fcm.url", fcm.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("fcm.url");
        fcm.shutdown();
        FirebaseDatabase.getInstance().getReference().removeValue();
        // Drops the Firebase instances so the next test gets new ones.
        FirebaseApp.clearInstancesForTest();
    }

    /** Signs the account in (one uid per name) and opens the main menu, which publishes the player. */
    static String signIn(String name) {
        // Signing out first means the credential sign-in always sets the user. The Facebook token
        // is the name itself, so the same name gives the same uid across calls.
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential(name));
        LocalCredentialStore store = new LocalCredentialStore(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        store.saveUsername(name);
        // The push token is "token-" plus the name, which the lobby test looks for in the
        // notification body.
        store.saveToken("token-" + name);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** The value stored at the path, read the way the app reads it. */
    static Object value(String path) {
        // A one-element array lets the anonymous listener hand the value back. It stays null if
        // the path is empty, if the read is cancelled, or if nothing is delivered during idle.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TextView text(View root, String text) {
        // The search is depth-first, and a matching TextView is returned before its siblings are
        // searched. The comparison is exact, so "e5" does not match a view showing "1. e4 e5".
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = text(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static boolean shows(Activity activity, String text) {
        idle();
        return text(activity.getWindow().getDecorView(), text) != null;
    }

    /** The view with the id in the row of the list that shows the name. */
    static View inRow(View list, String name, int id) {
        idle();
        // Climbs from the matching text to the nearest ancestor that contains the id. If the name
        // is not shown, text returns null and this line throws NullPointerException.
        View row = text(list, name);
        while (row.findViewById(id) == null) row = (View) row.getParent();
        return row.findViewById(id);
    }

    static CharSequence tab(Activity activity, int position) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.getTabAt(position).select();
        idle();
        return tabs.getTabAt(position).getText();
    }

    /** The body of the next request that reached the notification server. */
    String notification() throws InterruptedException {
        // Waits at most five seconds. When no request arrives the body is "", so a contains check
        // on it then fails.
        RecordedRequest request = fcm.takeRequest(5, TimeUnit.SECONDS);
        return request == null ? "" : request.getBody().readUtf8();
    }
}
