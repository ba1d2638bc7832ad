package ua.com.peltador.bluetooth_chess.ui.views.chess.players;

import ua.com.peltador.bluetooth_chess.ui.views.GameView;

/**
 * The side played by taps on a board view.
 */
public class LocalPlayer extends Player {

    public LocalPlayer(GameView view) {
        view.addPlayer(this);
    }

    /** Asks the game for the moves of the figure on the square; false when this side can't move it. */
    public boolean chooseFigure(int square) {
        return game != null && game.chooseFigure(this, square);
    }

    @Override
    public void onYourTurn() {
    }

    @Override
    public void gameOver(int result) {
    }
}
