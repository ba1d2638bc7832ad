/*
 * Lets a local player's moves reach a Bluetooth opponent. It runs the inherited move handling
 * first, then sends each accepted move as bytes on a message channel.
 */
package ua.com.peltador.bluetooth_chess.ui.views.chess.players;

import ua.com.peltador.bluetooth_chess.services.BluetoothService;
import ua.com.peltador.bluetooth_chess.ui.views.GameView;
import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.Move;

public class LocalPlayerBluetooth extends LocalPlayer {

    private final BluetoothService.MessageChannel channel;

    public LocalPlayerBluetooth(GameView chessView, BluetoothService.MessageChannel channel) {
        super(chessView);
        this.channel = channel;
    }

    @Override
    public boolean moveFigure(Move move) {
        boolean allow = super.moveFigure(move);
        // Rejected moves are never sent, so the peer only receives moves the local board accepted.
        if (allow) {
            channel.send(move.toBytes());
        }

        return allow;
    }

}
