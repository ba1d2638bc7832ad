package ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess;

/**
 * A move as it travels between devices: squares and promotion only. The game matches it to one of
 * its legal moves.
 */
public class SimpleMove extends Move {

    public SimpleMove() {
    }

    public SimpleMove(int from, int to, String promotion) {
        super(from, to, promotion);
    }
}
