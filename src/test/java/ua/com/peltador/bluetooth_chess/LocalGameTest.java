/*
 * Plays local chess games by simulated taps and checks the move log, the game-over text and
 * dialog, the per-move clock, and the saved-game rows. Each test signs in anonymously first;
 * afterwards it clears the database, signs out and resets Firebase, so no state carries over.
 * Screens are reached the way a user reaches them: a click, then next() builds the started
 * activity from its intent. The saved-games list and replay screen are checked against the
 * SavedGame rows the games produce.
 */
package ua.com.peltador.bluetooth_chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ua.com.peltador.bluetooth_chess.data.models.GameType;
import ua.com.peltador.bluetooth_chess.data.models.SavedGame;
import ua.com.peltador.bluetooth_chess.ui.main.MainActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.base.BaseGameActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.local.LocalGameActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.local.LocalGameConfigurationActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.review.GameReviewActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.review.SavedGamesListActivity;
import ua.com.peltador.bluetooth_chess.ui.views.GameView;
import ua.com.peltador.bluetooth_chess.utils.DateTimeUtils;

@RunWith(AppTestRunner.class)
public class LocalGameTest {

    /**
     * The main looper must run once so the anonymous sign-in completes before any screen is built.
     */
    @Before
    public void signIn() {
        FirebaseAuth.getInstance().signInAnonymously();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Clears the whole database tree, then resets Firebase so the next test starts from fresh
        // instances.
        FirebaseDatabase.getInstance().getReference().removeValue();
        FirebaseAuth.getInstance().signOut();
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Takes the intent the given screen last started, checks it targets the expected class, then
     * builds and sets up that activity with the same intent.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs queued main-looper work so anything the new screen posts during setup has finished
        // before the test uses it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // Main menu, then the set-up screen, which starts the game and closes.
    static LocalGameActivity startLocalGame() {
        // The menu's local-game button opens the set-up screen, which starts the game and finishes
        // itself at once.
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu.findViewById(R.id.localGameButton).performClick();
        LocalGameConfigurationActivity config = next(menu, LocalGameConfigurationActivity.class);
        assertTrue(config.isFinishing());
        return next(config, LocalGameActivity.class);
    }

    /**
     * Converts a square to the centre of its cell: the board is 8 cells wide, files run left to
     * right and rank 8 is at the top. With an 800-pixel view, s is 100 and e2 gives x = 4.5 * 100
     * = 450 and y = 6.5 * 100 = 650.
     */
    static void tap(GameView view, String square) {
        float s = view.getWidth() / 8f;
        float x = (square.charAt(0) - 'a' + 0.5f) * s, y = ('8' - square.charAt(1) + 0.5f) * s;
        // A down and then an up at the same point count as one tap on the board.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    // Moves such as "e2e4 e7e5": a tap on the figure, then on its target.
    static void play(Activity game, String moves) {
        // Each move is four characters: the first two are the origin square and the last two the
        // target.
        for (String move : moves.split(" ")) {
            tap(game.findViewById(R.id.chess), move.substring(0, 2));
            tap(game.findViewById(R.id.chess), move.substring(2));
        }
        // Idles once after all the moves so any UI updates they queued are applied before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins the log's child views with single spaces; the log holds move numbers and moves as
     * separate entries.
     */
    static String log(Activity game) {
        ViewGroup log = game.findViewById(R.id.move_log_view);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < log.getChildCount(); i++) {
            text.append(i > 0 ? " " : "").append(((TextView) log.getChildAt(i)).getText());
        }
        return text.toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches the whole window, so ids inside dialogs or included layouts are found too.
     */
    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void foolsMateByTapsIsMarkedLoggedShownAndSavedOnce() {
        LocalGameActivity game = startLocalGame();
        GameView board = game.findViewById(R.id.chess);
        // Tapping a black piece while White is to move selects nothing, so no target markers
        // appear.
        tap(board, "e7");
        assertNull(board.getMarkerMoves());
        // The f2 pawn has two legal targets, f3 and f4, and both are marked.
        tap(board, "f2");
        assertEquals(2, board.getMarkerMoves().size());
        // This second tap completes f2f3; play() then adds the rest of the game.
        tap(board, "f3");
        play(game, "e7e5 g2g4 d8h4");

        assertEquals("1. f3 e5 2. g4 Qh4#", log(game));
        assertEquals("Game over. Black wins", text(game, R.id.game_over_text));
        // The game-over dialog repeats the text shown on the board.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Game over. Black wins", text(dialog.getWindow().getDecorView(), android.R.id.message));
        // its clock must not end it again
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        // Exactly one row shows the game was saved once, even after the clock has run out.
        List<SavedGame> saved = SavedGame.listAll(SavedGame.class);
        assertEquals(1, saved.size());
        SavedGame row = saved.get(0);
        // Winner 1 is recorded for a Black win. The other tests record 0 for a White win and 2 for
        // a draw.
        assertEquals(1, (int) row.getWinner());
        assertEquals(4, (int) row.getMovesCount());
        // The stored notation drops the move numbers and starts each move with a space.
        assertEquals(" f3 e5 g4 Qh4#", row.getMovesNotation());
        assertEquals(GameType.LOCAL_GAME, row.getGameType());
        assertTrue(row.getLocalPlayerColor());

        // The dialog's positive button finishes the game screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void stalemateIsADraw() {
        LocalGameActivity game = startLocalGame();
        // A fixed line of play that leaves Black with no legal move and no check.
        play(game, "e2e3 a7a5 d1h5 a8a6 h5a5 h7h5 h2h4 a6h6 a5c7 f7f6 c7d7 e8f7 d7b7 d8d3 b7b8 d3h7 b8c8 f7g6 c8e6");
        assertEquals("Game over. draw", text(game, R.id.game_over_text));
        assertEquals(2, (int) SavedGame.listAll(SavedGame.class).get(0).getWinner());
    }

    @Test
    public void sideToMoveLosesOnTime() {
        LocalGameActivity game = startLocalGame();
        play(game, "f2f3");
        // The display shows 1 after 59 seconds, so each move has 60 seconds on its clock.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertEquals("", text(game, R.id.game_over_text));
        assertEquals("1", text(game, R.id.timeTextView));
        // Going past the limit loses the game for Black, who is to move after f2f3, so White wins
        // and winner 0 is stored.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Game over. White wins", text(game, R.id.game_over_text));
        assertEquals(0, (int) SavedGame.listAll(SavedGame.class).get(0).getWinner());
    }

    @Test
    public void aClockLeftByARecreatedScreenEndsNoGame() {
        // Builds the game screen directly with the classic-chess extra, then recreates it, leaving
        // the first instance's clock behind.
        Intent classic = new Intent().putExtra(BaseGameActivity.GAME, BaseGameActivity.CHESS_CLASSIC);
        Robolectric.buildActivity(LocalGameActivity.class, classic).setup().recreate();
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        // Only one game ends on time and is saved, so the clock from the old screen has no effect.
        assertEquals(1, SavedGame.listAll(SavedGame.class).size());
    }

    /**
     * For each history button, a button is clickable only when its group is enabled. It then shows
     * the matching icon, or the one named with _disabled.
     */
    private static void assertButtons(Activity game, boolean undo, boolean redo) {
        // The two undo buttons follow the undo flag and the two redo buttons follow the redo flag.
        for (String name : new String[]{"undo_move", "undo_all_moves", "redo_move", "redo_all_moves"}) {
            boolean enabled = name.startsWith("undo") ? undo : redo;
            ImageButton button = game.findViewById(id(game, name + "_button", "id"));
            assertEquals(enabled, button.isClickable());
            assertEquals(id(game, "ic_" + name + (enabled ? "" : "_disabled"), "drawable"),
                    shadowOf(button.getDrawable()).getCreatedFromResId());
        }
    }

    /**
     * Resolves a resource id from its name and type in the app's package, so ids can be built from
     * strings.
     */
    private static int id(Activity a, String name, String type) {
        return a.getResources().getIdentifier(name, type, a.getPackageName());
    }

    @Test
    public void historyButtonsAndLogEntriesMoveTheBoard() {
        LocalGameActivity game = startLocalGame();
        GameView board = game.findViewById(R.id.chess);
        ViewGroup log = game.findViewById(R.id.move_log_view);
        play(game, "e2e4 e7e5 g1f3");
        assertEquals("1. e4 e5 2. Nf3", log(game));
        assertButtons(game, true, false);

        // The current index counts played moves from 0, so undoing the third move leaves index 1.
        game.findViewById(R.id.undo_move_button).performClick();
        assertEquals(1, board.getDesk().getCurrentIndex());
        assertButtons(game, true, true);
        game.findViewById(R.id.undo_all_moves_button).performClick();
        // Square 28 (e4, counting from a1 = 0 along ranks) is empty after undoing everything.
        assertEquals('.', board.getDesk().getFigure(28));
        // No log entry has a highlight once all moves are undone.
        assertNull(log.getChildAt(1).getBackground());
        assertButtons(game, false, true);
        game.findViewById(R.id.redo_all_moves_button).performClick();
        assertEquals(2, board.getDesk().getCurrentIndex());
        assertButtons(game, true, false);

        // Clicking a log entry jumps to just after that move: e4 is on the board and e5 is not yet
        // played, so square 52 (e7) still holds the pawn.
        log.getChildAt(0).performClick();
        assertEquals('P', board.getDesk().getFigure(28));
        assertEquals('p', board.getDesk().getFigure(52));
        // The chosen entry is highlighted; other entries lose the highlight.
        assertNotNull(log.getChildAt(0).getBackground());
        assertNull(log.getChildAt(2).getBackground());
        assertButtons(game, true, true);
        // Redo from the first move goes to the second, at index 1, and the highlight moves off
        // entry 0.
        game.findViewById(R.id.redo_move_button).performClick();
        assertEquals(1, board.getDesk().getCurrentIndex());
        assertNull(log.getChildAt(0).getBackground());
    }

    /**
     * Reaches the saved-games list through the main menu's button.
     */
    private static SavedGamesListActivity openList() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu.findViewById(R.id.savedGamesButton).performClick();
        return next(menu, SavedGamesListActivity.class);
    }

    @Test
    public void wonAndLostGamesAreListedAndATapReplaysOne() {
        // the local side is black: the mate is won, the time loss lost
        play(startLocalGame(), "f2f3 e7e5 g2g4 d8h4");
        // e4 followed by 61 seconds idle leaves Black out of time: White wins and the local player
        // lost.
        play(startLocalGame(), "e2e4");
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);

        SavedGamesListActivity list = openList();
        // The empty-list image is hidden, not removed, when rows exist.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.emptyListImage).getVisibility());
        RecyclerView rows = list.findViewById(R.id.savedGamesList);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Rows come in the order the games were saved: winner, move count, status and notation.
        String[][] expected = {{"Black", "4", "You won", " f3 e5 g4 Qh4#"}, {"White", "1", "You lost", " e4"}};
        for (int i = 0; i < 2; i++) {
            View row = rows.getLayoutManager().findViewByPosition(i);
            SavedGame saved = SavedGame.listAll(SavedGame.class).get(i);
            assertEquals(expected[i][0], text(row, R.id.winnerTextView));
            assertEquals(expected[i][1], text(row, R.id.movesCountTextView));
            assertEquals(expected[i][2], text(row, R.id.gameStatus));
            assertEquals(expected[i][3], text(row, R.id.gameDescriptionTextView));
            assertEquals(DateTimeUtils.getTimeInFormat(list, saved.getDateTimeStarted()), text(row, R.id.gameTimeStarted));
            // The time spent is split into whole minutes and leftover seconds: 61000 ms shows 1
            // and 1.
            long spent = saved.getDateTimeFinished() - saved.getDateTimeStarted();
            assertEquals(String.valueOf(spent / 60000), text(row, R.id.gameTimeSpentTextView));
            assertEquals(String.valueOf(spent % 60000 / 1000), text(row, R.id.gameTimeSpentSecondsTextView));
        }

        // Tapping a row opens the review screen for that game, with the same log and final
        // position; square 31 (h4) holds the black queen.
        rows.getLayoutManager().findViewByPosition(0).performClick();
        GameReviewActivity review = next(list, GameReviewActivity.class);
        assertEquals("1. f3 e5 2. g4 Qh4#", log(review));
        assertEquals('q', ((GameView) review.findViewById(R.id.chess)).getDesk().getFigure(31));
    }

    @Test
    public void anAfternoonStartIsShownOnTheTwentyFourHourClock() {
        SavedGame game = new SavedGame();
        // A start at 15:04:05 must be shown as 15, not 03, so the list uses the 24-hour format.
        game.setDateTimeStarted(new GregorianCalendar(2026, Calendar.DECEMBER, 17, 15, 4, 5).getTimeInMillis());
        game.setDateTimeFinished(game.getDateTimeStarted() + 60000);
        game.setWinner(0);
        game.setMovesCount(0);
        game.setMovesNotation("");
        game.setGameType(GameType.LOCAL_GAME);
        game.setLocalPlayerColor(false);
        game.save();
        View row = ((RecyclerView) openList().findViewById(R.id.savedGamesList)).getLayoutManager().findViewByPosition(0);
        assertEquals("2026-12-17 15:04:05", text(row, R.id.gameTimeStarted));
    }

    @Test
    public void noGamesShowsTheEmptyImage() {
        SavedGamesListActivity list = openList();
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyListImage).getVisibility());
        // With no games saved the list never gets an adapter and the empty image is shown.
        assertNull(((RecyclerView) list.findViewById(R.id.savedGamesList)).getAdapter());
    }
}
