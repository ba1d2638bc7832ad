/*
 * Drives the older online games list from start to finish: a signed-in player opens the list,
 * creates a game, picks it from the list by its database key, and a second player then joins it.
 * Each getNextStartedActivity call removes one started intent from the list's shadow, in start
 * order. So each read must match the next screen the list starts. Database state is read back with
 * value() to check which player owns the game and which one joined it.
 */
package ua.com.peltador.bluetooth_chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.facebook.FacebookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import ua.com.peltador.bluetooth_chess.ui.main.game.online.OnlineChessActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.online_game.DeprecatedOnlineGamesListActivity;

@RunWith(AppTestRunner.class)
public class DeprecatedGamesListTest extends OnlineTestSupport {

    @Test
    public void listsTheGamesAndOpensOne() {
        String ann = signIn("ann");
        DeprecatedOnlineGamesListActivity list = open(DeprecatedOnlineGamesListActivity.class, null);
        ShadowActivity shadow = shadowOf(list);
        // Opening the list first starts a Facebook screen; reading it here takes it off the queue,
        // so the next read gets the create intent.
        assertEquals(FacebookActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        list.findViewById(R.id.createGameButton).performClick();
        Intent create = shadow.getNextStartedActivity();
        // A create intent has no game key; the join intent below has one, which is what tells the
        // two cases apart.
        assertNull(create.getStringExtra(OnlineChessActivity.EXTRA_GAME_KEY));
        open(OnlineChessActivity.class, create);
        // Only the one created game exists at this point, so the first key under games is its key.
        String key = (String) ((Map<?, ?>) value("games")).keySet().iterator().next();

        // The row is found by the text showing the key, and the click goes to its parent, which
        // carries the listener.
        TextView row = text(list.findViewById(R.id.onlineGameListRecyclerView), key);
        ((android.view.View) row.getParent()).performClick();
        Intent join = shadow.getNextStartedActivity();
        assertEquals(key, join.getStringExtra(OnlineChessActivity.EXTRA_GAME_KEY));

        // a second player joins: the game keeps its creator
        String bob = signIn("bob");
        // After the switch to the second player, the same join intent opens the game and adds this
        // player as secondUserUid.
        open(OnlineChessActivity.class, join);
        Map<?, ?> game = (Map<?, ?>) value("games/" + key);
        assertEquals(ann, game.get("userUid"));
        assertEquals(bob, game.get("secondUserUid"));
    }
}
