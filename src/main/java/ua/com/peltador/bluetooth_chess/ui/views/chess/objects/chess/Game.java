package ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess;

import java.util.List;

import ua.com.peltador.bluetooth_chess.ui.views.chess.players.Player;

/**
 * A game between two players on one desk. Players ask it for the moves of a figure and to play
 * moves; it tells its listener what happened.
 */
public abstract class Game {

    // "? extends": the Kotlin listeners' List<Move> compiles to that signature.
    public interface GameListener {
        void onFigureChosen(List<? extends Move> moves);

        void onMoveExecuted(Move move);

        void onGameOver(int result);
    }

    protected Desk desk;
    protected String uid;

    public static String getColorName(boolean color) {
        return color ? "Black" : "White";
    }

    public Desk getDesk() {
        return desk;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Chess.FirebaseChess toMap(String gameKey, String userUid, String secondUserUid) {
        Chess.FirebaseChess chess = new Chess.FirebaseChess();
        chess.uid = gameKey;
        chess.userUid = userUid;
        chess.secondUserUid = secondUserUid;
        return chess;
    }

    /** Shows the legal moves of the figure on the square to the listener; false when there are none. */
    public abstract boolean chooseFigure(Player player, int square);

    /** Plays the move for the player on the latest position; false, changing nothing, if refused. */
    public abstract boolean move(Player player, Move move);
}
