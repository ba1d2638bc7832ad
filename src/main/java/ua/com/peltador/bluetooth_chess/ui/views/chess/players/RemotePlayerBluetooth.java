/*
 * Turns each message from the peer into a move: the constructor registers this player as the
 * channel's listener, and onMessage decodes the bytes and asks the attached game to play them.
 */
package ua.com.peltador.bluetooth_chess.ui.views.chess.players;

import ua.com.peltador.bluetooth_chess.services.BluetoothService;
import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.Move;

/**
 * Plays on this side each move the peer sends on the given channel.
 */
public class RemotePlayerBluetooth extends Player implements BluetoothService.MessageChannel.Listener {

    public RemotePlayerBluetooth(BluetoothService.MessageChannel channel) {
        channel.setListener(this);
    }

    @Override
    public void onYourTurn() {
    }

    @Override
    public void gameOver(int result) {
    }

    @Override
    public void onMessage(byte[] message) {
        // Player.moveFigure returns false while no game is attached or the move is refused, and
        // the result is not used here.
        moveFigure(Move.fromBytes(message));
    }
}
