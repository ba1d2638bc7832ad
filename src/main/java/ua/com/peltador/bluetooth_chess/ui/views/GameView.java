/*
 * Draws an 8×8 board from the position the desk shows, with rank 0 at the bottom. It highlights
 * the from and to squares of shownMove and marks the target squares in markerMoves. A tap becomes
 * the square index rank * 8 + file and is passed to tap. tap either plays a marked move through
 * the player who chose the figure, or offers the square to each attached LocalPlayer. When a
 * player accepts, the game's listener can set new marks with setMarkerMoves.
 */
package ua.com.peltador.bluetooth_chess.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.Desk;
import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.Move;
import ua.com.peltador.bluetooth_chess.ui.views.chess.players.LocalPlayer;

/**
 * Draws a desk at the move it shows, white at the bottom, and turns taps into the moves of the
 * local players attached to it.
 */
public class GameView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<LocalPlayer> players = new ArrayList<>();
    /**
     * Holds the player whose chooseFigure last returned true. Marked moves are played through this
     * player.
     */
    private LocalPlayer chooser;
    private Desk desk;
    private List<Move> markerMoves;
    private Move shownMove;

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public Desk getDesk() {
        return desk;
    }

    public void setDesk(Desk desk) {
        this.desk = desk;
        invalidate();
    }

    public List<Move> getMarkerMoves() {
        return markerMoves;
    }

    public void setMarkerMoves(List<Move> markerMoves) {
        this.markerMoves = markerMoves;
    }

    public void showMove(Move move) {
        shownMove = move;
        // Marks are cleared so the targets from before the move are no longer shown.
        markerMoves = null;
        invalidate();
    }

    public void deskStateChanged() {
        invalidate();
    }

    public void addPlayer(LocalPlayer player) {
        players.add(player);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The view is kept square. It uses the width when the height is UNSPECIFIED; otherwise it
        // uses the smaller side, so 1080×1920 becomes 1080×1080.
        int size = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width : Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // s is the side of one square, for example 1080 / 8 = 135.
        float s = Math.min(getWidth(), getHeight()) / 8f;
        paint.setTextSize(s * 0.5f);
        for (int square = 0; square < 64; square++) {
            // The rank is flipped so the board is drawn with white at the bottom. Square 0 (a1) is
            // drawn at x = 0, y = 7 * 135 = 945.
            float x = square % 8 * s, y = (7 - square / 8) * s;
            // A square is dark when file + rank is even, so a1 is dark.
            boolean dark = (square % 8 + square / 8) % 2 == 0;
            boolean shown = shownMove != null && (square == shownMove.getFrom() || square == shownMove.getTo());
            // The from and to squares of the shown move use their own pair of colours in place of
            // the plain light and dark ones.
            paint.setColor(shown ? (dark ? 0xFFBACA2B : 0xFFF6F669) : dark ? 0xFF769656 : 0xFFEEEED2);
            canvas.drawRect(x, y, x + s, y + s, paint);
            if (markerMoves != null) {
                for (Move m : markerMoves) {
                    if (m.getTo() == square) {
                        // A translucent layer is painted over the square for each marked move that
                        // ends there.
                        paint.setColor(0x8000A0FF);
                        canvas.drawRect(x, y, x + s, y + s, paint);
                    }
                }
            }
            char figure = desk == null ? '.' : desk.getFigure(square);
            if (figure != '.') {
                // Lowercase letters are black pieces and uppercase letters are white. Each piece
                // is drawn as a ring, then a disc, then its letter in uppercase.
                boolean black = Character.isLowerCase(figure);
                paint.setColor(black ? 0xFF303030 : 0xFF505050);
                canvas.drawCircle(x + s / 2, y + s / 2, s * 0.4f, paint);
                paint.setColor(black ? 0xFF202020 : 0xFFF8F8F8);
                canvas.drawCircle(x + s / 2, y + s / 2, s * 0.36f, paint);
                paint.setColor(black ? 0xFFF8F8F8 : 0xFF202020);
                // Subtracting (descent + ascent) / 2 from the baseline centres the letter
                // vertically.
                canvas.drawText(String.valueOf(Character.toUpperCase(figure)), x + s / 2,
                        y + s / 2 - (paint.descent() + paint.ascent()) / 2, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float s = Math.min(getWidth(), getHeight()) / 8f;
        // With s = 135, a tap at (200, 100) gives file 1 and rank 7 - 0 = 7, which is square 57
        // (b8).
        int file = (int) (event.getX() / s), rank = 7 - (int) (event.getY() / s);
        // Only ACTION_UP counts. s > 0 rules out taps before layout, and the bounds check drops
        // taps outside the board. Returning true keeps the gesture coming to this view so that the
        // ACTION_UP arrives.
        if (event.getAction() == MotionEvent.ACTION_UP && desk != null && s > 0
                && file >= 0 && file < 8 && rank >= 0 && rank < 8) {
            tap(rank * 8 + file);
        }
        return true;
    }

    // A tap on a marked square plays that move; one on a figure of a local side to move marks its
    // moves (through the game's listener); any other clears the marks.
    private void tap(int square) {
        Move target = null;
        if (markerMoves != null) {
            for (Move m : markerMoves) {
                if (m.getTo() == square) target = m;
            }
        }
        // The marks are cleared before any player is called, because chooseFigure can set new
        // marks through the game's listener.
        markerMoves = null;
        if (target != null) {
            chooser.moveFigure(target);
        } else {
            for (LocalPlayer player : players) {
                // The first player that accepts the square becomes the chooser, and the others are
                // not asked.
                if (player.chooseFigure(square)) {
                    chooser = player;
                    break;
                }
            }
        }
        invalidate();
    }
}
