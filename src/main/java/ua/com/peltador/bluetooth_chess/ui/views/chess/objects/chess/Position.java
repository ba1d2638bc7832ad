package ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess;

import java.util.ArrayList;
import java.util.List;

/**
 * One position of a game: squares a1..h8 (index rank * 8 + file) hold figure letters (white upper
 * case, black lower case, '.' empty), with the side to move, the en passant square and the
 * squares of the rooks that may still castle.
 */
class Position {

    private static final int[][] KNIGHT = {{1, 2}, {2, 1}, {-1, 2}, {-2, 1}, {1, -2}, {2, -1}, {-1, -2}, {-2, -1}};
    // The first four are the rook directions, the last four the bishop directions.
    private static final int[][] KING = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    final char[] b;
    final boolean black;
    int ep = -1;
    // White king side, white queen side, black king side, black queen side; -1 once lost.
    final int[] rooks;

    /** Reads the start encoding of a Desk: 64 squares, 'w' or 'b' to move, four rook files or '-'. */
    Position(String d) {
        b = d.substring(0, 64).toCharArray();
        black = d.charAt(64) == 'b';
        rooks = new int[4];
        for (int i = 0; i < 4; i++) {
            char c = d.charAt(65 + i);
            rooks[i] = c == '-' ? -1 : (i < 2 ? 0 : 56) + c - 'a';
        }
    }

    private Position(Position p) {
        b = p.b.clone();
        black = !p.black;
        rooks = p.rooks.clone();
    }

    private char at(int f, int r) {
        return f < 0 || f > 7 || r < 0 || r > 7 ? 0 : b[r * 8 + f];
    }

    private static boolean own(char c, boolean black) {
        return Character.isLetter(c) && Character.isLowerCase(c) == black;
    }

    static String name(int square) {
        return "" + (char) ('a' + square % 8) + (square / 8 + 1);
    }

    int king(boolean black) {
        return new String(b).indexOf(black ? 'k' : 'K');
    }

    boolean inCheck() {
        return attacked(king(black), !black);
    }

    boolean attacked(int square, boolean by) {
        int f = square % 8, r = square / 8, pawnRank = r + (by ? 1 : -1);
        String fig = by ? "pnkqrb" : "PNKQRB";
        if (at(f - 1, pawnRank) == fig.charAt(0) || at(f + 1, pawnRank) == fig.charAt(0)) return true;
        for (int i = 0; i < 8; i++) {
            if (at(f + KNIGHT[i][0], r + KNIGHT[i][1]) == fig.charAt(1)
                    || at(f + KING[i][0], r + KING[i][1]) == fig.charAt(2)) return true;
            int x = f, y = r;
            char c;
            do {
                x += KING[i][0];
                y += KING[i][1];
                c = at(x, y);
            } while (c == '.');
            if (c == fig.charAt(3) || c == fig.charAt(i < 4 ? 4 : 5)) return true;
        }
        return false;
    }

    List<Move> legal() {
        List<Move> list = new ArrayList<>();
        for (Move m : pseudo()) {
            Position q = play(m);
            if (!q.attacked(q.king(black), !black)) list.add(m);
        }
        return list;
    }

    private void add(List<Move> l, int from, int to) {
        boolean promotion = Character.toUpperCase(b[from]) == 'P' && (to < 8 || to >= 56);
        l.add(new Move(from, to, promotion ? "Q" : null));
    }

    private List<Move> pseudo() {
        List<Move> l = new ArrayList<>();
        int forward = black ? -1 : 1;
        for (int s = 0; s < 64; s++) {
            if (!own(b[s], black)) continue;
            char c = Character.toUpperCase(b[s]);
            int f = s % 8, r = s / 8;
            if (c == 'P') {
                int y = r + forward;
                if (at(f, y) == '.') {
                    add(l, s, y * 8 + f);
                    if (r == (black ? 6 : 1) && at(f, y + forward) == '.') add(l, s, (y + forward) * 8 + f);
                }
                for (int x = f - 1; x <= f + 1; x += 2) {
                    if (own(at(x, y), !black) || at(x, y) != 0 && y * 8 + x == ep) add(l, s, y * 8 + x);
                }
            } else if (c == 'N' || c == 'K') {
                for (int[] d : c == 'N' ? KNIGHT : KING) {
                    char t = at(f + d[0], r + d[1]);
                    if (t != 0 && !own(t, black)) add(l, s, (r + d[1]) * 8 + f + d[0]);
                }
            } else {
                for (int i = c == 'B' ? 4 : 0; i < (c == 'R' ? 4 : 8); i++) {
                    int x = f, y = r;
                    char t;
                    do {
                        x += KING[i][0];
                        y += KING[i][1];
                        t = at(x, y);
                        if (t != 0 && !own(t, black)) add(l, s, y * 8 + x);
                    } while (t == '.');
                }
            }
        }
        // Castling (Chess960 rule, classic included): king to the g or c file, rook to f or d, the
        // squares both cross empty but for the two, the king neither in check nor passing one.
        int k = king(black);
        for (int i = black ? 2 : 0; i < (black ? 4 : 2); i++) {
            int rook = rooks[i];
            if (rook < 0) continue;
            int base = k - k % 8, kt = base + (i % 2 == 0 ? 6 : 2), rt = base + (i % 2 == 0 ? 5 : 3);
            boolean ok = true;
            int max = Math.max(Math.max(k, kt), Math.max(rook, rt));
            for (int s = Math.min(Math.min(k, kt), Math.min(rook, rt)); s <= max; s++) {
                ok = ok && (s == k || s == rook || b[s] == '.');
            }
            for (int s = Math.min(k, kt); s <= Math.max(k, kt); s++) {
                ok = ok && !attacked(s, !black);
            }
            if (ok) {
                // A king that ends next to or on its square is moved by its rook's square, which no
                // plain king move can take.
                Move m = new Move(k, Math.abs(k - kt) > 1 ? kt : rook, null);
                m.rook = rook;
                l.add(m);
            }
        }
        return l;
    }

    Position play(Move m) {
        Position q = new Position(this);
        char c = b[m.from];
        q.b[m.from] = '.';
        if (m.rook >= 0) {
            int base = m.from - m.from % 8;
            boolean kingSide = m.rook > m.from;
            q.b[m.rook] = '.';
            q.b[base + (kingSide ? 6 : 2)] = c;
            q.b[base + (kingSide ? 5 : 3)] = black ? 'r' : 'R';
        } else {
            q.b[m.to] = m.promotion != null ? (black ? 'q' : 'Q') : c;
            if (Character.toUpperCase(c) == 'P') {
                if (m.to == ep) q.b[m.to + (black ? 8 : -8)] = '.';
                if (Math.abs(m.to - m.from) == 16) q.ep = (m.from + m.to) / 2;
            }
        }
        for (int i = 0; i < 4; i++) {
            if (q.rooks[i] == m.from || q.rooks[i] == m.to
                    || Character.toUpperCase(c) == 'K' && i / 2 == (black ? 1 : 0)) q.rooks[i] = -1;
        }
        return q;
    }

    /** Short algebraic notation of a legal move m of this position, q being the position after it. */
    String notation(Move m, List<Move> legal, Position q) {
        char c = Character.toUpperCase(b[m.from]);
        String s;
        if (m.rook >= 0) {
            s = m.rook > m.from ? "O-O" : "O-O-O";
        } else {
            boolean capture = b[m.to] != '.' || c == 'P' && m.to == ep;
            String from = name(m.from);
            if (c == 'P') {
                s = (capture ? from.charAt(0) + "x" : "") + name(m.to) + (m.promotion != null ? "=Q" : "");
            } else {
                boolean other = false, file = false, rank = false;
                for (Move o : legal) {
                    if (o.to == m.to && o.from != m.from && b[o.from] == b[m.from]) {
                        other = true;
                        file |= o.from % 8 == m.from % 8;
                        rank |= o.from / 8 == m.from / 8;
                    }
                }
                String d = !other ? "" : !file ? from.substring(0, 1) : !rank ? from.substring(1) : from;
                s = c + d + (capture ? "x" : "") + name(m.to);
            }
        }
        return q.inCheck() ? s + (q.legal().isEmpty() ? "#" : "+") : s;
    }
}
