package ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The board of a game: its start position and the history of moves, with the index of the move
 * the board shows (-1: the start). Moves are always added after the latest one.
 */
public class Desk {

    // The start position: 64 squares from a1 to h8, the side to move, four castling rook files.
    @Expose
    private String d;
    @Expose
    private List<MoveScope> moveScopes = new ArrayList<>();
    private transient int currentIndex = -1;
    private transient Position start;

    private Desk() {
    }

    private Desk(String d) {
        this.d = d;
    }

    public static Desk getClassicStartPosition() {
        return fromFirstRank("RNBQKBNR");
    }

    /** Chess960: the same seed gives the same position everywhere. */
    public static Desk getRandomFisherStartPosition(long seed) {
        Random random = new Random(seed);
        char[] rank = new char[8];
        rank[random.nextInt(4) * 2] = 'B';
        rank[random.nextInt(4) * 2 + 1] = 'B';
        put(rank, 'Q', random.nextInt(6));
        put(rank, 'N', random.nextInt(5));
        put(rank, 'N', random.nextInt(4));
        for (char c : "RKR".toCharArray()) put(rank, c, 0);
        return fromFirstRank(new String(rank));
    }

    /** White to move mates in one (Qb8#) or stalemates (Qf7). */
    public static Desk getTestPosition() {
        return new Desk("................" + ".Q.............." + "..............K." + "...............k" + "w----");
    }

    private static void put(char[] rank, char c, int n) {
        for (int i = 0; ; i++) {
            if (rank[i] == 0 && n-- == 0) {
                rank[i] = c;
                return;
            }
        }
    }

    private static Desk fromFirstRank(String rank) {
        String files = "" + (char) ('a' + rank.lastIndexOf('R')) + (char) ('a' + rank.indexOf('R'));
        return new Desk(rank + "PPPPPPPP" + "................................" + "pppppppp"
                + rank.toLowerCase() + "w" + files + files);
    }

    Position position(int index) {
        if (index >= 0) return moveScopes.get(index).position;
        if (start == null) start = new Position(d);
        return start;
    }

    Position latest() {
        return position(moveScopes.size() - 1);
    }

    /** The legal move of the latest position with the squares (and promotion) of m, or null. */
    Move find(Move m) {
        for (Move l : latest().legal()) {
            if (l.from == m.from && l.to == m.to && (m.promotion == null || m.promotion.equals(l.promotion))) return l;
        }
        return null;
    }

    void play(Move legal) {
        Position p = latest(), q = p.play(legal);
        legal.notation = p.notation(legal, p.legal(), q);
        moveScopes.add(new MoveScope(legal, q));
        currentIndex = moveScopes.size() - 1;
    }

    /** -1 while the game goes on, else 0 white wins, 1 black wins, 2 draw. */
    int result() {
        Position p = latest();
        return !p.legal().isEmpty() ? -1 : !p.inCheck() ? 2 : p.black ? 0 : 1;
    }

    /** Starts again from d and plays the given moves while they are legal. */
    void load(String d, List<MoveScope> scopes) {
        this.d = d;
        start = null;
        List<MoveScope> old = new ArrayList<>(scopes);
        moveScopes.clear();
        for (MoveScope s : old) {
            Move m = find(s.move);
            if (m == null) break;
            play(m);
        }
        currentIndex = moveScopes.size() - 1;
    }

    /** The figure letter on a square (index rank * 8 + file) of the shown position, '.' when empty. */
    public char getFigure(int square) {
        return position(currentIndex).b[square];
    }

    public List<MoveScope> getMoveScopes() {
        return moveScopes;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getMoveCount() {
        return moveScopes.size();
    }

    public boolean hasUndoMoves() {
        return currentIndex >= 0;
    }

    public boolean hasRedoMoves() {
        return currentIndex < moveScopes.size() - 1;
    }

    public void undoMove() {
        if (hasUndoMoves()) currentIndex--;
    }

    public void redoMove() {
        if (hasRedoMoves()) currentIndex++;
    }

    public void undoAllMoves() {
        currentIndex = -1;
    }

    public void redoAllMoves() {
        currentIndex = moveScopes.size() - 1;
    }

    public void gotoMove(int index) {
        currentIndex = Math.max(-1, Math.min(index, moveScopes.size() - 1));
    }

    /** The notation of the move the board shows, "" at the start. */
    public String getLastMoveNotation() {
        return currentIndex >= 0 ? moveScopes.get(currentIndex).move.notation : "";
    }

    /** Rebuilds the positions of a history read back from JSON and shows its latest move. */
    public void updateIterator() {
        load(d, moveScopes);
    }

    public String getD() {
        return d;
    }
}
