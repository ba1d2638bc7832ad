/*
 * Covers push messaging both ways. Outgoing: a device token from the messaging service is
 * published once the user opens the main menu, and a friend request posts a send request with that
 * token to the captured FCM endpoint. Incoming: the service turns a data message into a
 * notification whose tap intent opens the screen for its event type. The sent request is read from
 * the fcm recorder with a timeout, so the test waits for the network post.
 */
package ua.com.peltador.bluetooth_chess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.peltador.bluetooth_chess.utils.Constants.*;
import android.app.*;
import android.content.Context;
import android.content.Intent;
import com.google.firebase.messaging.RemoteMessage;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import java.util.concurrent.TimeUnit;
import okhttp3.mockwebserver.RecordedRequest;
import ua.com.peltador.bluetooth_chess.services.ChessMessagingService;
import ua.com.peltador.bluetooth_chess.ui.main.MainActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.*;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.online_game.OnlineGamesListActivity;

@RunWith(AppTestRunner.class)
public class NotificationsTest extends OnlineTestSupport {
    @Test
    public void newTokenIsPublishedAndFriendRequestSentToIt() throws Exception {
        // Bob's phone gets its token, then Bob opens the main menu
        Robolectric.setupService(ChessMessagingService.class).onNewToken("token-bob");
        String bob = StartTest.signIn();
        Robolectric.buildActivity(MainActivity.class).setup();

        // Ann adds Bob from his profile
        StartTest.signIn();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra(EXTRA_PROFILE_ID, bob)).setup().get();
        profile.findViewById(R.id.addFriendCardView).performClick();
        // Idling lets the request write and the push post run before the recorder is read.
        idle();

        RecordedRequest sent = fcm.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/fcm/send", sent.getPath());
        // The request is authorised with the server key in the key= form.
        assertEquals("key=" + FCM_KEY, sent.getHeader("Authorization"));
        JSONObject body = new JSONObject(sent.getBody().readUtf8());
        assertEquals("token-bob", body.getString("to"));
        JSONObject data = body.getJSONObject("data");
        assertEquals(TYPE_REQUEST_FRIEND, data.getString(EVENT_TYPE));
        // The push text is the app's add-to-friend string, read from the same screen's resources.
        assertEquals(profile.getString(R.string.text_add_to_friend), data.getString("message"));
    }

    @Test
    public void dataMessageBecomesNotificationOpeningItsScreen() {
        ChessMessagingService service = Robolectric.setupService(ChessMessagingService.class);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Event types and the screens they open are paired by index; an unknown type falls back to
        // the main menu.
        String[] types = {TYPE_REQUEST_MESSAGE, TYPE_REQUEST_FRIEND,
                TYPE_REQUEST_GAME, "TYPE_UNKNOWN"};
        Class<?>[] screens = {MessagesActivity.class, FriendsListActivity.class,
                OnlineGamesListActivity.class, MainActivity.class};
        for (int i = 0; i < types.length; i++) {
            service.onMessageReceived(new RemoteMessage.Builder("chess")
                    .addData(EVENT_TYPE, types[i]).addData("message", "from Ann").build());

            // Each notification is posted with id 0, so every new one replaces the last, and
            // reading id 0 gets the current one.
            Notification notification = shadowOf(manager).getNotification(0);
            assertEquals("from Ann", notification.extras.getString(Notification.EXTRA_TEXT));
            // The content intent keeps the intent it was built from, and that intent names the
            // screen the tap opens.
            Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(screens[i].getName(), opens.getComponent().getClassName());
        }
    }
}
