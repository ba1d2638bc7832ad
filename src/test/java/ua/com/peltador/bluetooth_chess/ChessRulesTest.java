/*
 * Checks the chess rules through the public game API, with the test class itself as the game's
 * listener. The listener records chosen moves, executed notations and game results. start puts a
 * new Chess on a given desk, with two LocalPlayers sharing one GameView, and plays the moves given
 * as coordinate pairs. The tests count legal moves three plies deep and check castling, en
 * passant, promotion and disambiguated notation. They also cover refused moves, mate and
 * stalemate, seeded Chess960 starts, history navigation, replay from JSON and from bytes, and taps
 * on the board view.
 */
package ua.com.peltador.bluetooth_chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ua.com.peltador.bluetooth_chess.ui.views.GameView;
import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.Chess;
import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.Desk;
import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.Game;
import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.Move;
import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.MoveScope;
import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.SimpleMove;
import ua.com.peltador.bluetooth_chess.ui.views.chess.players.LocalPlayer;

@RunWith(AppTestRunner.class)
public class ChessRulesTest implements Game.GameListener {

    private final List<Move> chosen = new ArrayList<>();
    private final List<Integer> results = new ArrayList<>();
    private final List<String> executed = new ArrayList<>();
    private GameView view;
    private LocalPlayer white;
    private LocalPlayer black;
    private Desk desk;

    @Override
    public void onFigureChosen(List<? extends Move> moves) {
        // The moves are also handed to the view as markers, which the board test reads back
        // through getMarkerMoves.
        chosen.addAll(moves);
        view.setMarkerMoves(new ArrayList<>(moves));
    }

    @Override
    public void onMoveExecuted(Move move) {
        executed.add(move.getMoveNotation());
    }

    @Override
    public void onGameOver(int result) {
        results.add(result);
    }

    private void start(Desk d, String... moves) {
        // The view is made once and reused. Each call makes new players on it and a new Chess for
        // the desk, then asserts each listed move is accepted, using the move as the failure
        // message.
        if (view == null) view = new GameView(RuntimeEnvironment.getApplication(), null);
        white = new LocalPlayer(view);
        black = new LocalPlayer(view);
        desk = d;
        new Chess(d, white, black).setGameListener(this);
        for (String m : moves) assertTrue(m, play(m));
    }

    /**
     * Reads only the first two characters: "e2" gives (2 − 1) × 8 + 4 = 12, so move can pass the
     * rest of the string for the target.
     */
    private static int sq(String s) {
        return (s.charAt(1) - '1') * 8 + s.charAt(0) - 'a';
    }

    private static Move move(String m) {
        return new SimpleMove(sq(m), sq(m.substring(2)), null);
    }

    /**
     * Goes by the total number of moves on the desk, not the viewed entry. After gotoMove(0) on a
     * three-move history, black is still to move.
     */
    private LocalPlayer toMove() {
        return desk.getMoveCount() % 2 == 0 ? white : black;
    }

    private boolean play(String m) {
        return toMove().moveFigure(move(m));
    }

    private String log(Desk d) {
        StringBuilder s = new StringBuilder();
        for (MoveScope scope : d.getMoveScopes()) s.append(s.length() > 0 ? " " : "").append(scope.getMove().getMoveNotation());
        return s.toString();
    }

    private char at(String square) {
        return desk.getFigure(sq(square));
    }

    /**
     * Counts the side to move's legal moves by choosing each of its figures on a freshly started
     * game, so onFigureChosen fills chosen with every move.
     */
    private int legalCount(String... moves) {
        start(Desk.getClassicStartPosition(), moves);
        chosen.clear();
        for (int s = 0; s < 64; s++) {
            char f = desk.getFigure(s);
            if (f != '.' && Character.isLowerCase(f) == (toMove() == black)) toMove().chooseFigure(s);
        }
        return chosen.size();
    }

    /**
     * Sums the legal replies after every two-move line from the classic start; 8902 is the number
     * of positions three plies deep.
     */
    @Test
    public void countsLegalMovesFromTheStart() {
        int total = 0;
        for (Move m1 : legalMoves()) {
            String s1 = name(m1);
            for (Move m2 : legalMoves(s1)) total += legalCount(s1, name(m2));
        }
        assertEquals(8902, total);
    }

    private List<Move> legalMoves(String... moves) {
        legalCount(moves);
        return new ArrayList<>(chosen);
    }

    private static String name(Move m) {
        return "" + (char) ('a' + m.getFrom() % 8) + (m.getFrom() / 8 + 1) + (char) ('a' + m.getTo() % 8) + (m.getTo() / 8 + 1);
    }

    @Test
    public void playsSpecialMovesWithTheirNotation() {
        // The king moves e1g1 and e8c8 are recorded as O-O and O-O-O. The next assertion checks
        // the kings on g1 and c8, the rooks on f1 and d8, and h1 and a8 left empty.
        start(Desk.getClassicStartPosition(), "e2e4", "e7e5", "g1f3", "d7d6", "f1c4", "c8e6", "e1g1", "d8d7", "b1c3", "b8c6", "a2a3", "e8c8");
        assertEquals("e4 e5 Nf3 d6 Bc4 Be6 O-O Qd7 Nc3 Nc6 a3 O-O-O", log(desk));
        assertEquals("K R . k r .", "" + at("g1") + ' ' + at("f1") + ' ' + at("h1") + ' ' + at("c8") + ' ' + at("d8") + ' ' + at("a8"));
        // en passant, then promotion with capture and check
        start(Desk.getClassicStartPosition(), "e2e4", "a7a6", "e4e5", "d7d5", "e5d6", "b8d7", "d6c7", "g8f6", "c7d8");
        // exd6 takes en passant and empties d5, and both black knights reach f6, hence Ngf6. move
        // never sets a promotion, yet c7d8 makes a queen that checks the king.
        assertEquals("e4 a6 e5 d5 exd6 Nd7 dxc7 Ngf6 cxd8=Q+", log(desk));
        assertEquals('.', at("d5"));
        assertEquals('Q', at("d8"));
        // disambiguation by file and by rank
        start(Desk.getClassicStartPosition(), "g1f3", "a7a6", "f3g5", "a6a5", "e2e4", "b7b6", "b1c3", "b6b5",
                "c3e2", "c7c6", "e2g1", "c6c5", "g5f3", "g8h6", "d2d4", "h6f5", "h2h3", "b8c6", "a2a3", "c6d4");
        // Entry 12 is g5f3 while the other knight stands on g1, the same file, so the rank digit 5
        // is used. Ncxd4 comes from knights on c6 and f5, which differ by file.
        assertEquals("N5f3", desk.getMoveScopes().get(12).getMove().getMoveNotation());
        assertEquals("Ncxd4", desk.getLastMoveNotation());
        // Chess960: king f1 and rook g1 castle to g1 and f1, the move given by the rook's square
        Desk fisher = Desk.getRandomFisherStartPosition(42);
        // Seed 42 puts the king on f1 and a rook on g1, so f1g1 names castling by the rook's
        // square.
        start(fisher, "f1g1");
        assertEquals("O-O", fisher.getLastMoveNotation());
        assertEquals("KR", "" + at("g1") + at("f1"));
    }

    @Test
    public void refusesMovesAndChangesNothing() {
        // castling through f1, attacked by the bishop on a6; wrong side; illegal; pinned bishop on d2
        start(Desk.getClassicStartPosition(), "e2e4", "b7b6", "g1f3", "c8a6", "g2g3", "e7e6", "f1h3", "d7d6");
        // f1 is attacked by the bishop on a6 through the empty e2, d3, c4 and b5.
        assertFalse(play("e1g1"));
        assertFalse(black.moveFigure(move("h7h6")));
        assertFalse(black.chooseFigure(sq("h7")));
        assertFalse(play("e4e6"));
        // None of the four refusals left a trace: eight moves, current index 7 (zero-based), the
        // king at home, and nothing chosen or ended.
        assertEquals(8, executed.size());
        assertEquals(7, desk.getCurrentIndex());
        assertEquals('K', at("e1"));
        assertTrue(chosen.isEmpty() && results.isEmpty());
        // d2d3 blocks the bishop's diagonal, so castling is then accepted.
        assertTrue(play("d2d3") && play("h7h6") && play("e1g1"));
        // Bb4 pins the d2 bishop against e1. Leaving the line for e3 is refused, while c3 stays on
        // it.
        start(Desk.getClassicStartPosition(), "d2d4", "e7e6", "c1d2", "f8b4");
        assertFalse(play("d2e3"));
        assertEquals("d4 e6 Bd2 Bb4", log(desk));
        assertTrue(play("d2c3"));
    }

    @Test
    public void endsInMateOrStalemate() {
        start(Desk.getClassicStartPosition(), "f2f3", "e7e5", "g2g4", "d8h4");
        assertEquals("Qh4#", desk.getLastMoveNotation());
        // After the mate, no further move is accepted.
        assertFalse(play("a2a3"));
        start(Desk.getTestPosition(), "b3b8");
        assertEquals("Qb8#", desk.getLastMoveNotation());
        start(Desk.getTestPosition(), "b3f7");
        assertEquals("Qf7", desk.getLastMoveNotation());
        // results is never cleared, so it holds one code per ended game in order: fool's mate,
        // Qb8#, and Qf7, which gives no check yet ends the game as stalemate.
        assertEquals("[1, 0, 2]", results.toString());
    }

    @Test
    public void buildsTheSameChess960PositionFromASeed() {
        // The seed fully decides the position. Over 100 spread seeds, the bishops stand on
        // opposite colours (index sum odd), the king is between the rooks, and black's rank
        // mirrors white's in lower case.
        assertEquals(Desk.getRandomFisherStartPosition(42).getD(), Desk.getRandomFisherStartPosition(42).getD());
        assertEquals("QBRNBKRN", Desk.getRandomFisherStartPosition(42).getD().substring(0, 8));
        for (long seed = -50; seed < 50; seed++) {
            String d = Desk.getRandomFisherStartPosition(seed * 7919).getD(), rank = d.substring(0, 8);
            int king = rank.indexOf('K');
            assertEquals(1, (rank.indexOf('B') + rank.lastIndexOf('B')) % 2);
            assertTrue(rank.indexOf('R') < king && king < rank.lastIndexOf('R'));
            assertEquals(rank.toLowerCase(), d.substring(56, 64));
        }
    }

    @Test
    public void navigatesHistoryAndPlaysOnTheLatestPosition() {
        start(Desk.getClassicStartPosition(), "e2e4", "e7e5", "g1f3");
        // Undo, redo and gotoMove change only the viewed index. An extra undo at −1 stays there,
        // and a move played while an earlier entry is viewed still goes on after the last one,
        // giving index 3.
        desk.undoMove();
        assertEquals(1, desk.getCurrentIndex());
        assertEquals("e5", desk.getLastMoveNotation());
        assertEquals('N', at("g1"));
        desk.undoAllMoves();
        desk.undoMove();
        assertEquals(-1, desk.getCurrentIndex());
        assertFalse(desk.hasUndoMoves());
        desk.redoMove();
        assertEquals("e4", desk.getLastMoveNotation());
        desk.redoAllMoves();
        assertFalse(desk.hasRedoMoves());
        desk.gotoMove(0);
        assertTrue(desk.hasUndoMoves() && desk.hasRedoMoves());
        assertTrue(play("b8c6"));
        assertEquals(3, desk.getCurrentIndex());
        assertEquals("e4 e5 Nf3 Nc6", log(desk));
    }

    @Test
    public void replaysMovesFromJsonBytesAndTheSavedDesk() {
        // The line ends with Kxd8, so the history holds en passant, promotions and captures.
        start(Desk.getClassicStartPosition(), "e2e4", "a7a6", "e4e5", "d7d5", "e5d6", "b8d7", "d6c7", "g8f6", "c7d8", "e8d8");
        Desk played = desk;
        // Only @Expose fields are written, so each saved MoveScope keeps its move and drops its
        // transient position.
        String saved = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(played);
        Desk read = new Gson().fromJson(saved, Desk.class);
        start(Desk.getClassicStartPosition());
        for (MoveScope s : read.getMoveScopes()) assertTrue(toMove().moveFigure(s.getMove()));
        assertEquals(log(played), log(desk));
        start(Desk.getClassicStartPosition());
        for (MoveScope s : played.getMoveScopes()) {
            Move m = s.getMove();
            // White's moves go through toBytes and fromBytes and black's through serialize and
            // Gson into SimpleMove, and each must still match a legal move.
            assertTrue(toMove().moveFigure(desk.getMoveCount() % 2 == 0
                    ? Move.fromBytes(m.toBytes()) : new Gson().fromJson(m.serialize(), SimpleMove.class)));
        }
        assertEquals(log(played), log(desk));
        // a saved history goes on from where it stopped
        read.updateIterator();
        assertEquals("Kxd8", read.getLastMoveNotation());
        desk = read;
        new Chess(read, white, black, read.getD(), read.getMoveScopes());
        assertTrue(play("g1f3"));
        assertEquals(log(played) + " Nf3", log(read));
    }

    @Test
    public void gameViewMarksAndPlaysTappedMoves() {
        start(Desk.getClassicStartPosition());
        view.setDesk(desk);
        // 800 × 800 px makes each square 100 px, which tap relies on.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 800);
        // e7 holds a black figure on white's turn, so nothing is chosen. e2 then marks its two
        // pawn moves, and tapping e5, which is not a target, clears the markers to null.
        tap("e7");
        assertTrue(chosen.isEmpty());
        tap("e2");
        assertEquals(2, view.getMarkerMoves().size());
        tap("e5");
        assertEquals(null, view.getMarkerMoves());
        tap("e2");
        tap("e4");
        assertEquals("e4", desk.getLastMoveNotation());
    }

    /**
     * Rank 8 is at the top: e2 gives x = 4 × 100 + 50 = 450 and y = ('8' − '2') × 100 + 50 = 650.
     * The events go straight to onTouchEvent.
     */
    private void tap(String square) {
        float x = (square.charAt(0) - 'a') * 100 + 50, y = ('8' - square.charAt(1)) * 100 + 50;
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }
}
