/*
 * Turns moves that appear under a Firebase database reference into board moves for the remote
 * side. The constructor registers this object as a child listener, so each child added under the
 * reference arrives in onChildAdded. There it is parsed from a JSON string into a SimpleMove and
 * played through moveFigure. The shared FirebaseMoveListener records which child keys have been
 * handled, and a key it already holds is skipped.
 */
package ua.com.peltador.bluetooth_chess.ui.views.chess.players;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.gson.Gson;

import ua.com.peltador.bluetooth_chess.ui.main.game.online.FirebaseMoveListener;
import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.SimpleMove;

public class RemotePlayerOnline extends Player implements ChildEventListener {

    private DatabaseReference mDatabaseReference;
    private FirebaseMoveListener firebaseMoveListener;

    public RemotePlayerOnline(DatabaseReference databaseReference, String gameKey, FirebaseMoveListener firebaseMoveListener) {
        mDatabaseReference = databaseReference;
        mDatabaseReference.addChildEventListener(this);
        this.firebaseMoveListener = firebaseMoveListener;

    }

    /**
     * Nothing happens here because this side's moves come only from database child events.
     */
    @Override
    public void onYourTurn() {
    }

    @Override
    public void gameOver(int result) {

    }

    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
        String serializedMove = dataSnapshot.getValue(String.class);
        SimpleMove move = new Gson().fromJson(serializedMove, SimpleMove.class);
        // The key is recorded as executed before the move is played, so a repeated event for the
        // same key is ignored.
        if (!firebaseMoveListener.hasMove(dataSnapshot.getKey())) {
            firebaseMoveListener.onMoveExecuted(dataSnapshot.getKey());
            moveFigure(move);
        }
    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String s) {

    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {

    }

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }
}
