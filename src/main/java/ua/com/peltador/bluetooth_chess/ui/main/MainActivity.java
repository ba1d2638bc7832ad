package ua.com.peltador.bluetooth_chess.ui.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import ua.com.peltador.bluetooth_chess.R;
import ua.com.peltador.bluetooth_chess.data.models.Player;
import ua.com.peltador.bluetooth_chess.ui.auth.SignInActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.base.BaseFirebaseActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.bluetooth.DevicesListActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.local.LocalGameConfigurationActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.FriendsListActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.MessagesActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.online_game.OnlineGamesListActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.review.SavedGamesListActivity;
import ua.com.peltador.bluetooth_chess.utils.LocalCredentialStore;

/**
 * Main menu. While it is open the signed-in player is published as online, with the name kept at
 * sign-in and the FCM token, so that other players can find and notify them.
 */
public class MainActivity extends BaseFirebaseActivity implements View.OnClickListener {
    private static final int[] BUTTONS = {R.id.localGameButton, R.id.bluetoothGameButton, R.id.onlineGameButton,
            R.id.friendsButton, R.id.messagesButton, R.id.savedGamesButton, R.id.signOutButton};

    private LocalCredentialStore mCredentialStore;
    private Player mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Signed out: the base class has opened SignInActivity and finishes this screen
        if (mFirebaseUser == null) {
            return;
        }
        setContentView(R.layout.activity_main);
        for (int id : BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
        mCredentialStore = new LocalCredentialStore(PreferenceManager.getDefaultSharedPreferences(this));
        Uri photo = mFirebaseUser.getPhotoUrl();
        mPlayer = new Player(getUid(), mCredentialStore.getUsername(), photo == null ? null : photo.toString(),
                mCredentialStore.getFCMToken(), true, 1);
        registerOnlineUser(mPlayer);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.localGameButton:
                startActivity(new Intent(this, LocalGameConfigurationActivity.class));
                break;
            case R.id.bluetoothGameButton:
                startActivity(new Intent(this, DevicesListActivity.class));
                break;
            case R.id.onlineGameButton:
                startActivity(new Intent(this, OnlineGamesListActivity.class));
                break;
            case R.id.friendsButton:
                startActivity(new Intent(this, FriendsListActivity.class));
                break;
            case R.id.messagesButton:
                openMessagesActivity();
                break;
            case R.id.savedGamesButton:
                startActivity(new Intent(this, SavedGamesListActivity.class));
                break;
            case R.id.signOutButton:
                mFirebaseAuth.signOut();
                mCredentialStore.clear();
                startActivity(new Intent(this, SignInActivity.class));
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        unregisterOnlineUser(mPlayer);
        super.onDestroy();
    }
}
