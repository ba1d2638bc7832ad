/*
 * Runs a chess game over a Desk and two Players. The side to move is read from the black flag of
 * the desk's latest position. The constructor can first replay a saved history, then attaches both
 * players and tells the side to move that it is its turn. chooseFigure passes the legal moves from
 * one square to the listener. move plays a matching legal move, works out the result and notifies
 * the listener. It then either tells both players the game is over or tells the next side it is
 * its turn. Once the game is over, both calls return false.
 */
package ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess;

import java.util.ArrayList;
import java.util.List;

import ua.com.peltador.bluetooth_chess.ui.views.chess.players.Player;

public class Chess extends Game {

    /** A game as the database keeps it. */
    public static class FirebaseChess {
        /**
         * Public fields and the no-argument constructor let the Firebase database map this class.
         */
        public String uid;
        public String userUid;
        public String secondUserUid;

        public FirebaseChess() {
        }
    }

    private final Player white;
    private final Player black;
    private GameListener listener;
    private boolean over;

    public Chess(Desk desk, Player white, Player black) {
        this(desk, white, black, null, null);
    }

    /** Goes on from a saved history: d is the start position (Desk.getD()), scopes the moves. */
    public Chess(Desk desk, Player white, Player black, String d, List<MoveScope> scopes) {
        this.desk = desk;
        this.white = white;
        this.black = black;
        // The history is loaded before the players are attached, so onYourTurn goes to the side to
        // move in the restored position.
        if (d != null) desk.load(d, scopes);
        white.setGame(this);
        black.setGame(this);
        toMove().onYourTurn();
    }

    public void setGameListener(GameListener listener) {
        this.listener = listener;
    }

    private Player toMove() {
        return desk.latest().black ? black : white;
    }

    @Override
    public boolean chooseFigure(Player player, int square) {
        if (over || player != toMove()) return false;
        List<Move> moves = new ArrayList<>();
        for (Move m : desk.latest().legal()) {
            if (m.from == square) moves.add(m);
        }
        if (moves.isEmpty()) return false;
        if (listener != null) listener.onFigureChosen(moves);
        return true;
    }

    @Override
    public boolean move(Player player, Move move) {
        // desk.find swaps the incoming move for the game's own legal Move, which also carries rook
        // and notation. This lets a move that carries only from, to and promotion be played.
        Move legal = over || player != toMove() ? null : desk.find(move);
        if (legal == null) return false;
        desk.play(legal);
        int result = desk.result();
        // desk.result returns -1 while play goes on. 0, 1 or 2 end the game: white wins, black
        // wins or draw.
        over = result >= 0;
        if (listener != null) listener.onMoveExecuted(legal);
        if (over) {
            if (listener != null) listener.onGameOver(result);
            white.gameOver(result);
            black.gameOver(result);
        } else {
            toMove().onYourTurn();
        }
        return true;
    }
}
