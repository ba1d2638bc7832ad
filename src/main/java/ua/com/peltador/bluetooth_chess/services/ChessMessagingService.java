package ua.com.peltador.bluetooth_chess.services;

import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ua.com.peltador.bluetooth_chess.R;
import ua.com.peltador.bluetooth_chess.ui.main.MainActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.FriendsListActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.MessagesActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.online_game.OnlineGamesListActivity;
import ua.com.peltador.bluetooth_chess.utils.Constants;
import ua.com.peltador.bluetooth_chess.utils.LocalCredentialStore;
import ua.com.peltador.bluetooth_chess.utils.NotificationHelper;

/**
 * Shows the data messages that sendNotification sends as notifications, each opening the screen
 * of its EVENT_TYPE, and keeps the device's FCM token for MainActivity to publish.
 */
public class ChessMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String type = data.get(Constants.EVENT_TYPE);
        Class<?> cls = MainActivity.class;
        int title = R.string.app_name;
        if (Constants.TYPE_REQUEST_MESSAGE.equals(type)) {
            cls = MessagesActivity.class;
            title = R.string.notification_message;
        } else if (Constants.TYPE_REQUEST_FRIEND.equals(type)) {
            cls = FriendsListActivity.class;
            title = R.string.notification_friend;
        } else if (Constants.TYPE_REQUEST_GAME.equals(type)) {
            cls = OnlineGamesListActivity.class;
            title = R.string.notification_game;
        }
        new NotificationHelper(this).createNotification(cls, getString(title), data.get("message"));
    }

    @Override
    public void onNewToken(@NonNull String token) {
        new LocalCredentialStore(PreferenceManager.getDefaultSharedPreferences(this)).saveToken(token);
    }
}
