package ua.com.peltador.bluetooth_chess.ui.views.chess.players;

import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.Game;
import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.Move;

/**
 * One side of a game. The game attaches itself when it is made.
 */
public abstract class Player {

    protected Game game;

    public void setGame(Game game) {
        this.game = game;
    }

    public abstract void onYourTurn();

    public abstract void gameOver(int result);

    /** Asks the game to play the move; false when it is not this side's turn or not legal. */
    public boolean moveFigure(Move move) {
        return game != null && game.move(this, move);
    }
}
