package ua.com.peltador.bluetooth_chess.ui.main.game.online;

import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.Move;

/**
 * Callbacks for online moves. Executed and queried moves are identified by their database key.
 */
public interface FirebaseMoveListener {
    void onMoveExecuted(String moveId);

    void postMove(Move move);

    Boolean hasMove(String moveId);
}
