package ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

/**
 * A move from one square to another (index rank * 8 + file, a1 = 0); promotion is "Q" or null.
 * Only these three travel and are saved; the rest is known to the game's own legal moves.
 */
public class Move {

    @Expose
    int from;
    @Expose
    int to;
    @Expose
    String promotion;
    // The castling rook's square, -1 for other moves.
    transient int rook = -1;
    transient String notation;

    Move() {
    }

    Move(int from, int to, String promotion) {
        this.from = from;
        this.to = to;
        this.promotion = promotion;
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

    public String getMoveNotation() {
        return notation;
    }

    public String serialize() {
        return new Gson().toJson(new SimpleMove(from, to, promotion));
    }

    public byte[] toBytes() {
        return new byte[]{(byte) from, (byte) to, (byte) (promotion == null ? 0 : promotion.charAt(0))};
    }

    public static Move fromBytes(byte[] bytes) {
        return new SimpleMove(bytes[0], bytes[1], bytes[2] == 0 ? null : String.valueOf((char) bytes[2]));
    }
}
