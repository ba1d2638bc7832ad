/*
 * Plays an online game end to end between two accounts in one process: ann asks bob from the
 * lobby, bob accepts, each opens the game screen from the intent their lobby started, they trade
 * one move each, and ann resigns. Both lobbies and both boards share the one current user, so the
 * test signs ann in again before opening her board. A second test calls onGameOver directly and
 * checks the result text for a given local colour.
 */
package ua.com.peltador.bluetooth_chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ua.com.peltador.bluetooth_chess.data.models.SavedGame;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.OnlineChessActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.online_game.OnlineGamesListActivity;
import ua.com.peltador.bluetooth_chess.ui.views.GameView;

@RunWith(AppTestRunner.class)
public class OnlineLobbyTest extends OnlineTestSupport {

    /**
     * Dispatches a single ACTION_UP at the centre of the square, with square 0 at the bottom left.
     * On an 800-pixel board, square 12 gives x = (12 % 8 + .5) * 100 = 450 and y = (7 - 1 + .5) *
     * 100 = 650.
     */
    static void tap(GameView board, int square) {
        float s = board.getWidth() / 8f;
        board.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, (square % 8 + .5f) * s, (7 - square / 8 + .5f) * s, 0));
        idle();
    }

    /**
     * Taps the figure's square and then the target square. The checks below treat 12 to 28 as
     * e2-e4 and 52 to 36 as e7-e5.
     */
    static void move(OnlineChessActivity game, int from, int to) {
        tap(game.gameView, from);
        tap(game.gameView, to);
    }

    @Test
    public void askAcceptPlayAndResign() throws Exception {
        signIn("ann");
        OnlineGamesListActivity annLobby = open(OnlineGamesListActivity.class, null);
        // Bob's sign-in replaces ann's for everything that follows, until ann signs in again.
        signIn("bob");
        OnlineGamesListActivity bobLobby = open(OnlineGamesListActivity.class, null);

        View players = annLobby.findViewById(R.id.players_list);
        // A player's own row shows no ask button.
        assertEquals(View.INVISIBLE, inRow(players, "ann", R.id.askToPlayButton).getVisibility());
        View ask = inRow(players, "bob", R.id.askToPlayButton);
        assertEquals(View.VISIBLE, ask.getVisibility());
        ask.performClick();
        // After one request, the ask button in bob's row stays hidden.
        assertEquals(View.INVISIBLE, inRow(players, "bob", R.id.askToPlayButton).getVisibility());
        String push = notification();
        assertTrue(push, push.contains("token-bob") && push.contains("TYPE_REQUEST_GAME"));

        inRow(bobLobby.findViewById(R.id.requests_list), "ann", R.id.confirmButton).performClick();
        // The confirm click starts bob's game intent at once, but ann's intent is read only after
        // the main looper is drained.
        Intent bobIntent = shadowOf(bobLobby).getNextStartedActivity();
        idle();
        Intent annIntent = shadowOf(annLobby).getNextStartedActivity();
        String key = bobIntent.getStringExtra(OnlineChessActivity.EXTRA_GAME_KEY);
        assertNotNull(key);
        assertEquals(key, annIntent.getStringExtra(OnlineChessActivity.EXTRA_GAME_KEY));
        // Ann, who asked, plays colour 1 and bob plays colour 2. Both intents carry the same game
        // key.
        assertEquals(1, annIntent.getIntExtra("local_player_color", 0));
        assertEquals(2, bobIntent.getIntExtra("local_player_color", 0));

        OnlineChessActivity bobGame = open(OnlineChessActivity.class, bobIntent);
        signIn("ann");
        OnlineChessActivity annGame = open(OnlineChessActivity.class, annIntent);
        move(annGame, 12, 28);
        // Ann's move appears on bob's board as an upper-case pawn.
        assertEquals('P', bobGame.gameView.getDesk().getFigure(28));
        // a move of the other side's figures, or out of turn, is refused
        move(annGame, 52, 36);
        // Ann's attempt to move bob's pawn leaves it on 52.
        assertEquals('p', annGame.gameView.getDesk().getFigure(52));
        move(bobGame, 52, 36);
        assertEquals('p', annGame.gameView.getDesk().getFigure(36));
        assertTrue(shows(bobGame, "1. e4") && shows(annGame, "e5"));

        annGame.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Game over. You lost", ((TextView) annGame.findViewById(R.id.game_over_text)).getText().toString());
        List<SavedGame> saved = SavedGame.listAll(SavedGame.class);
        assertEquals(1, saved.size());
        // After ann resigns, the one saved record holds winner 1 and the notation " e4 e5",
        // leading space included.
        assertEquals(1, (int) saved.get(0).getWinner());
        assertEquals(" e4 e5", saved.get(0).getMovesNotation());
    }

    @Test
    public void gameOverTextFollowsTheLocalColour() {
        signIn("ann");
        OnlineChessActivity game = open(OnlineChessActivity.class, new Intent()
                .putExtra(OnlineChessActivity.EXTRA_GAME_KEY, "game").putExtra("game", 0).putExtra("local_player_color", 2));
        TextView text = game.findViewById(R.id.game_over_text);
        // With local colour 2, result 1 reads as a win, 2 as a draw and 0 as a loss. The same text
        // view is rewritten on each call.
        game.onGameOver(1);
        assertEquals("Game over. You won", text.getText().toString());
        game.onGameOver(2);
        assertEquals("Game over. draw", text.getText().toString());
        game.onGameOver(0);
        assertEquals("Game over. You lost", text.getText().toString());
    }
}
