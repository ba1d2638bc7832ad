/*
 * Tests the messages screen between two friends, and how it switches between conversations.
 * Friendship is written straight into the database in both directions, so the screen lists the
 * other player in its strip. Sending writes the message under both players' paths, pushes a
 * notification and sets a new-message alert for the receiver. Opening a conversation clears that
 * alert. Screens opened as one player stay live after a sign-in switch, so both sides can be
 * checked at once.
 */
package ua.com.peltador.bluetooth_chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Map;

import ua.com.peltador.bluetooth_chess.ui.main.game.online.MessagesActivity;

@RunWith(AppTestRunner.class)
public class MessagesTest extends OnlineTestSupport {

    /**
     * Types the text, presses Send and idles so the database write and listeners finish before the
     * caller checks.
     */
    static void send(MessagesActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.messageEditText)).setText(text);
        screen.findViewById(R.id.sendButton).performClick();
        idle();
    }

    @Test
    public void sendReadAndMarkUnread() throws Exception {
        String bob = signIn("bob");
        String ann = signIn("ann");
        // Both friendship entries are written, one under each player.
        FirebaseDatabase.getInstance().getReference("COLLECTION_FRIENDS/" + ann + "/" + bob).setValue(true);
        FirebaseDatabase.getInstance().getReference("COLLECTION_FRIENDS/" + bob + "/" + ann).setValue(true);
        MessagesActivity annMessages = open(MessagesActivity.class, null);
        signIn("bob");
        MessagesActivity bobMessages = open(MessagesActivity.class, null);
        assertTrue(shows(annMessages, "bob") && shows(bobMessages, "ann"));

        // An empty message is not sent; nothing is stored under the messages root.
        send(annMessages, "");
        assertNull(value("COLLECTION_MESSAGES"));
        send(annMessages, "hi");
        // The message is stored under the sender's path and the receiver's path, and the two
        // copies must have the same contents.
        Map<?, ?> sent = (Map<?, ?>) value("COLLECTION_MESSAGES/" + ann + "/" + bob);
        Map<?, ?> received = (Map<?, ?>) value("COLLECTION_MESSAGES/" + bob + "/" + ann);
        assertEquals(sent.values().toString(), received.values().toString());
        assertTrue(sent.values().toString().contains("text=hi"));
        assertTrue(shows(annMessages, "hi") && shows(bobMessages, "hi"));
        String push = notification();
        // The push goes to bob's token, with the message type and a text naming the sender.
        assertTrue(push, push.contains("token-bob") && push.contains("TYPE_REQUEST_MESSAGE") && push.contains("from ann"));

        View strip = bobMessages.findViewById(R.id.playersRecyclerView);
        // The receiver's alert flag starts true, and the strip row shows the new-message image.
        assertEquals(true, value("COLLECTION_ALERTS_NEW_MESSAGES/" + bob + "/" + ann));
        assertEquals(View.VISIBLE, inRow(strip, "ann", R.id.newMessageImageView).getVisibility());
        // Opening the conversation hides the image and sets the stored flag to false, not removing
        // it.
        inRow(strip, "ann", R.id.playerRootView).performClick();
        assertEquals(View.INVISIBLE, inRow(strip, "ann", R.id.newMessageImageView).getVisibility());
        assertEquals(false, value("COLLECTION_ALERTS_NEW_MESSAGES/" + bob + "/" + ann));
        // a later change to ann's record leaves her messages read
        FirebaseDatabase.getInstance().getReference("COLLECTION_PLAYERS_COMMON/" + ann + "/online").setValue(false);
        assertEquals(View.INVISIBLE, inRow(strip, "ann", R.id.newMessageImageView).getVisibility());
    }

    @Test
    public void theChosenConversationStaysAndTheLeftOneStopsListening() {
        // ann signs in last, so she is the current user for the screen opened next.
        String bob = signIn("bob");
        String cat = signIn("cat");
        String ann = signIn("ann");
        FirebaseDatabase.getInstance().getReference("COLLECTION_FRIENDS/" + ann + "/" + bob).setValue(true);
        FirebaseDatabase.getInstance().getReference("COLLECTION_FRIENDS/" + ann + "/" + cat).setValue(true);
        MessagesActivity annMessages = open(MessagesActivity.class, null);
        View strip = annMessages.findViewById(R.id.playersRecyclerView);
        inRow(strip, "bob", R.id.playerRootView).performClick();
        send(annMessages, "hi");
        RecyclerView messages = annMessages.findViewById(R.id.messagesRecyclerView);
        // Keeps the adapter of the bob conversation to check what happens to it after the switch.
        RecyclerView.Adapter<?> withBob = messages.getAdapter();
        assertEquals(1, withBob.getItemCount());

        // Choosing cat switches the conversation; a later change to bob's record must not bring
        // bob back as the chosen player.
        inRow(strip, "cat", R.id.playerRootView).performClick();
        FirebaseDatabase.getInstance().getReference("COLLECTION_PLAYERS_COMMON/" + bob + "/online").setValue(false);
        idle();
        assertEquals(cat, annMessages.getOtherPlayer().getUid());
        // The adapter from the bob conversation is emptied, so it no longer gets bob's messages.
        assertEquals(0, withBob.getItemCount());
    }
}
