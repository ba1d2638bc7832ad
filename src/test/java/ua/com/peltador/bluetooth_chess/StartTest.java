/*
 * Checks the path from launch to the main menu. The splash screen hands over to the menu, the menu
 * writes the player record under two database paths, each menu button starts its screen, and the
 * presence fields follow the connection. The static helpers here, for reading a player, the
 * credential store and the next started screen, are shared with SignInTest. signIn reads the uid
 * at once, so it relies on sign-in setting the current user before it returns.
 */
package ua.com.peltador.bluetooth_chess;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.preference.PreferenceManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import java.util.Map;
import ua.com.peltador.bluetooth_chess.ui.auth.LogoActivity;
import ua.com.peltador.bluetooth_chess.ui.main.MainActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.bluetooth.DevicesListActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.local.LocalGameConfigurationActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.*;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.online_game.OnlineGamesListActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.review.SavedGamesListActivity;
import ua.com.peltador.bluetooth_chess.utils.LocalCredentialStore;

@RunWith(AppTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // Only the database is cleared here; each test signs in a new guest itself.
        FirebaseDatabase.getInstance().getReference().removeValue();
    }

    @After
    public void tearDown() {
        FirebaseApp.clearInstancesForTest();
    }

    static Map<?, ?> onlinePlayer(String uid) {
        // Gives null when no player is stored at the path. The cast lets callers read fields with
        // get.
        return (Map<?, ?>) OnlineTestSupport.value("online-players-1/JUNE_19/" + uid);
    }

    static LocalCredentialStore store() {
        return new LocalCredentialStore(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
    }

    static String startedScreen(ShadowActivity activity) {
        // Consumes the recorded intent, so a second call sees the next one. Throws
        // NullPointerException when no screen was started.
        return activity.getNextStartedActivity().getComponent().getClassName();
    }

    static String signIn() {
        FirebaseAuth.getInstance().signInAnonymously();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    @Test
    public void splashOpensMainMenuThatPublishesThePlayer() throws Exception {
        String uid = signIn();
        store().saveUsername("Ann");
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(logo);
        // the slide-in, then the splash thread's sleep and post
        for (int i = 0; i < 100 && shadow.peekNextStartedActivity() == null; i++) {
            ShadowLooper.idleMainLooper(100, MILLISECONDS);
            Thread.sleep(20);
        }
        Intent main = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(logo.isFinishing());

        Robolectric.buildActivity(MainActivity.class, main).setup();
        Map<?, ?> player = onlinePlayer(uid);
        assertEquals("Ann", player.get("name"));
        // The online flag reads back as a Boolean, and the same map is also stored under
        // COLLECTION_PLAYERS_COMMON.
        assertEquals(true, player.get("online"));
        assertEquals(player, OnlineTestSupport.value("COLLECTION_PLAYERS_COMMON/" + uid));
    }

    @Test
    public void menuEntriesOpenTheirScreens() {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] entries = {R.id.localGameButton, R.id.bluetoothGameButton, R.id.onlineGameButton,
                R.id.friendsButton, R.id.messagesButton, R.id.savedGamesButton};
        Class<?>[] screens = {LocalGameConfigurationActivity.class, DevicesListActivity.class,
                OnlineGamesListActivity.class, FriendsListActivity.class, MessagesActivity.class,
                SavedGamesListActivity.class};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            // startedScreen consumes each intent, so every click is checked against its own start.
            assertEquals(screens[i].getName(), startedScreen(shadowOf(main)));
        }
    }

    @Test
    public void presenceIsWrittenForARegisteredPlayerWhileConnected() {
        String uid = signIn();
        // the first screen registers the player, a later one tracks its presence
        Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        OnlineTestSupport.idle();
        // and the user leaves it and comes back
        screen.pause().resume();
        OnlineTestSupport.idle();
        Map<?, ?> player = onlinePlayer(uid);
        // Numbers come back from the database as Long, so 1L is compared rather than 1.
        assertEquals(1L, player.get("isUserOnlineInt"));
        assertEquals(1, ((Map<?, ?>) player.get("connections")).size());

        // Going offline sets the flag to 0, removes the connections and leaves a Long lastOnline.
        FirebaseDatabase.getInstance().goOffline();
        player = onlinePlayer(uid);
        assertEquals(0L, player.get("isUserOnlineInt"));
        assertNull(player.get("connections"));
        assertTrue(player.get("lastOnline") instanceof Long);
    }
}
