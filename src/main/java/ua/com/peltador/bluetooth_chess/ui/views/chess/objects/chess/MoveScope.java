package ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess;

import com.google.gson.annotations.Expose;

/**
 * One entry of a desk's history: the move and the position it led to.
 */
public class MoveScope {

    @Expose
    Move move;
    transient Position position;

    MoveScope(Move move, Position position) {
        this.move = move;
        this.position = position;
    }

    public Move getMove() {
        return move;
    }
}
