/*
 * Lets a local player's moves reach an online game. It runs the inherited move handling, then
 * hands each accepted move to a FirebaseMoveListener for posting.
 */
package ua.com.peltador.bluetooth_chess.ui.views.chess.players;

import ua.com.peltador.bluetooth_chess.ui.main.game.online.FirebaseMoveListener;
import ua.com.peltador.bluetooth_chess.ui.views.GameView;
import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.Move;

public class LocalPlayerOnline extends LocalPlayer {

    FirebaseMoveListener firebaseMoveListener;

    public LocalPlayerOnline(GameView chessView, FirebaseMoveListener firebaseMoveListener) {
        super(chessView);
        this.firebaseMoveListener = firebaseMoveListener;
    }

    @Override
    public boolean moveFigure(Move move) {
        boolean allow = super.moveFigure(move);
        // A move the parent refuses is not posted, and the refusal is still returned to the
        // caller.
        if (allow) {
            firebaseMoveListener.postMove(move);
        }

        return allow;
    }

}
