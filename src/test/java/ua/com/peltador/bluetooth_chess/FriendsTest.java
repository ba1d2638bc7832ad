/*
 * Tests the friend-request flow between signed-in players, across the profile screen, the friends
 * list with its three tabs, and the database. Each signIn call switches the current user and
 * returns that user's uid. Screens opened as one player keep listening after the switch, so
 * changes made by the other player show up on them. The tab titles carry a count in brackets only
 * when the count is not zero, and the assertions rely on that text to track requests and
 * friendships.
 */
package ua.com.peltador.bluetooth_chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ua.com.peltador.bluetooth_chess.ui.main.game.online.FriendsListActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.MessagesActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.ProfileActivity;
import ua.com.peltador.bluetooth_chess.utils.Constants;

@RunWith(AppTestRunner.class)
public class FriendsTest extends OnlineTestSupport {

    /**
     * Opens the profile screen for the given uid, passed as the EXTRA_PROFILE_ID extra.
     */
    static ProfileActivity profile(String uid) {
        return open(ProfileActivity.class, new Intent().putExtra(Constants.EXTRA_PROFILE_ID, uid));
    }

    @Test
    public void requestAcceptRemoveAndCancel() throws Exception {
        String bob = signIn("bob");
        // Signing in as ann last makes her the current user for the screens opened next.
        String ann = signIn("ann");
        ProfileActivity annSeesBob = profile(bob);
        assertTrue(shows(annSeesBob, "bob"));
        // On another player's profile the add card cycles through states: a first click sends a
        // request and the card shows Cancel.
        annSeesBob.findViewById(R.id.addFriendCardView).performClick();
        assertTrue(shows(annSeesBob, "Cancel"));
        // The request also sends a push to bob's device token, and the captured body must name the
        // friend-request type.
        String push = notification();
        assertTrue(push, push.contains("token-bob") && push.contains("TYPE_REQUEST_FRIEND"));
        FriendsListActivity annFriends = open(FriendsListActivity.class, null);
        // Tab 0 lists friends, tab 1 incoming requests and tab 2 outgoing requests.
        assertEquals("Outgoing (1)", tab(annFriends, 2));
        assertTrue(shows(annFriends, "bob"));

        signIn("bob");
        FriendsListActivity bobFriends = open(FriendsListActivity.class, null);
        assertEquals("Incoming (1)", tab(bobFriends, 1));
        // The Accept button is found inside the row that shows ann.
        inRow(bobFriends.findViewById(R.id.viewpager), "ann", R.id.acceptFriendButton).performClick();
        assertEquals("Incoming", tab(bobFriends, 1));
        // a later change to ann's record does not bring the request back
        FirebaseDatabase.getInstance().getReference("COLLECTION_PLAYERS_COMMON/" + ann + "/online").setValue(false);
        assertEquals("Incoming", tab(bobFriends, 1));
        assertEquals("Friends (1)", tab(bobFriends, 0));
        assertTrue(shows(bobFriends, "ann"));
        // ann's list, opened before the accept, updates through its own listeners.
        assertEquals("Friends (1)", tab(annFriends, 0));
        assertEquals("Outgoing", tab(annFriends, 2));
        assertTrue(shows(annSeesBob, "In Friends"));
        // a row opens that friend's profile
        inRow(annFriends.findViewById(R.id.viewpager), "bob", R.id.playerRootView).performClick();
        Intent opened = shadowOf(annFriends).getNextStartedActivity();
        assertEquals(bob, opened.getStringExtra(Constants.EXTRA_PROFILE_ID));

        // Clicking the card on a friend's profile removes the friendship, and the friend entry is
        // deleted from the database.
        annSeesBob.findViewById(R.id.addFriendCardView).performClick();
        assertTrue(shows(annSeesBob, "Add friend"));
        assertNull(value("COLLECTION_FRIENDS/" + bob + "/" + ann));

        // a removed friend, and a cancelled request, can be asked again
        annSeesBob.findViewById(R.id.addFriendCardView).performClick();
        assertTrue(shows(annSeesBob, "Cancel"));
        assertEquals("Outgoing (1)", tab(annFriends, 2));
        // Cancelling from the outgoing tab must also reset the profile card, so the request can be
        // sent a third time.
        inRow(annFriends.findViewById(R.id.viewpager), "bob", R.id.deleteRequestButton).performClick();
        assertEquals("Outgoing", tab(annFriends, 2));
        assertTrue(shows(annSeesBob, "Add friend"));
        annSeesBob.findViewById(R.id.addFriendCardView).performClick();
        assertTrue(shows(annSeesBob, "Cancel"));
        assertEquals("Outgoing (1)", tab(annFriends, 2));
    }

    /**
     * Checks that listeners are attached again after a recreate and after a stop and restart.
     */
    @Test
    public void screensFollowRequestsAfterARecreationOrAReturn() {
        String bob = signIn("bob");
        signIn("ann");
        ActivityController<ProfileActivity> annSeesBob = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra(Constants.EXTRA_PROFILE_ID, bob)).setup();
        annSeesBob.get().findViewById(R.id.addFriendCardView).performClick();
        ActivityController<FriendsListActivity> annFriends = Robolectric.buildActivity(FriendsListActivity.class).setup();
        assertEquals("Outgoing (1)", tab(annFriends.get(), 2));
        // The recreated screen must rebuild its outgoing count from the database, not keep it in
        // memory.
        annFriends.recreate();
        assertEquals("Outgoing (1)", tab(annFriends.get(), 2));
        // Pause, stop, restart and resume run the profile through its lifecycle; it must still
        // react to bob's accept later.
        annSeesBob.pause().stop();
        annSeesBob.restart().resume();

        signIn("bob");
        FriendsListActivity bobFriends = open(FriendsListActivity.class, null);
        inRow(bobFriends.findViewById(R.id.viewpager), "ann", R.id.acceptFriendButton).performClick();
        assertTrue(shows(annSeesBob.get(), "In Friends"));
    }

    @Test
    public void aRequestFromAPlayerWithoutARecordOpensTheirProfile() {
        String bob = signIn("bob");
        String ann = signIn("ann");
        profile(bob).findViewById(R.id.addFriendCardView).performClick();
        // Runs the pending main-looper work so the request is written before ann's record is
        // removed.
        idle();
        // With ann's player record gone, bob's list still shows the request, labelled by ann's uid
        // and not by a name.
        FirebaseDatabase.getInstance().getReference("COLLECTION_PLAYERS_COMMON/" + ann).removeValue();

        signIn("bob");
        FriendsListActivity bobFriends = open(FriendsListActivity.class, null);
        assertEquals("Incoming (1)", tab(bobFriends, 1));
        // The row is matched by the uid text, and a click still opens the profile for that uid.
        inRow(bobFriends.findViewById(R.id.viewpager), ann, R.id.playerRootView).performClick();
        assertEquals(ann, shadowOf(bobFriends).getNextStartedActivity().getStringExtra(Constants.EXTRA_PROFILE_ID));
    }

    @Test
    public void ownProfileFollowAndMessage() {
        String ann = signIn("ann");
        ProfileActivity own = profile(ann);
        // On one's own profile the add card only shows a message, the follow card shows a notice
        // and the message card opens the messages screen.
        own.findViewById(R.id.addFriendCardView).performClick();
        assertTrue(shows(own, "It is you"));
        own.findViewById(R.id.followCardView).performClick();
        assertTrue(shows(own, "This feature is under construction"));
        own.findViewById(R.id.messageCardView).performClick();
        assertEquals(MessagesActivity.class.getName(), shadowOf(own).getNextStartedActivity().getComponent().getClassName());
    }
}
