/*
 * Sets up a chess game against another phone over Bluetooth. initPlayers only starts binding to
 * BluetoothService; the two players are built later, in onServiceConnected, and both use the
 * message channel with the number MOVE_CHANNEL. Only after that does onPlayersInitialized run.
 * While the service is bound, onStart registers this activity with it and onStop unregisters it.
 * onDestroy releases the channel, stops the service and unbinds.
 */
package ua.com.peltador.bluetooth_chess.ui.main.game.bluetooth;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import ua.com.peltador.bluetooth_chess.data.models.GameType;
import ua.com.peltador.bluetooth_chess.services.BluetoothService;
import ua.com.peltador.bluetooth_chess.ui.main.game.base.BaseGameActivity;
import ua.com.peltador.bluetooth_chess.ui.views.chess.players.LocalPlayerBluetooth;
import ua.com.peltador.bluetooth_chess.ui.views.chess.players.RemotePlayerBluetooth;

/**
 * A game against the phone at the other end of the Bluetooth connection; moves travel both ways
 * on the move channel.
 */
public class GameActivityBluetooth extends BaseGameActivity {
    /**
     * The channel number is used in two places: when the channel is fetched for both players, and
     * when it is released in onDestroy.
     */
    private static final byte MOVE_CHANNEL = 1;
    private BluetoothService btService;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            btService = ((BluetoothService.BtBinder) service).getService();
            // The activity also registers here because onStart can run before the bind completes,
            // and at that point btService is still null so onStart skips it.
            btService.registerActivity(GameActivityBluetooth.class);
            BluetoothService.MessageChannel channel = btService.getChannel(MOVE_CHANNEL);
            LocalPlayerBluetooth localPlayer = new LocalPlayerBluetooth(getGameView(), channel);
            RemotePlayerBluetooth remotePlayer = new RemotePlayerBluetooth(channel);
            // Colour false means the local side plays white.
            whitePlayer = getPlayerColor() ? remotePlayer : localPlayer;
            blackPlayer = getPlayerColor() ? localPlayer : remotePlayer;
            // This call is made here, not in initPlayers, because the players exist only once the
            // binder has arrived.
            onPlayersInitialized();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            btService = null;
        }
    };

    @Override
    public GameType getGameType() {
        return GameType.BLUETOOTH_GAME;
    }

    @Override
    protected void initPlayers() {
        // BIND_AUTO_CREATE starts the service if it is not already running. The binder is
        // delivered later, to connection.
        bindService(new Intent(this, BluetoothService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    public boolean getPlayerColor() {
        return getIntent().getBooleanExtra("local_player_color", false);
    }

    @Override
    public void onGameInitialized() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The field stays null until the first connection. Until then, registration is left to
        // onServiceConnected.
        if (btService != null) btService.registerActivity(GameActivityBluetooth.class);
    }

    @Override
    protected void onStop() {
        if (btService != null) btService.unregisterActivity();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The Bluetooth session ends with the game: the service stops once nothing is bound to it.
        if (btService != null) {
            btService.unregisterChannel(MOVE_CHANNEL);
            btService.stopSelf();
        }
        unbindService(connection);
        super.onDestroy();
    }
}
