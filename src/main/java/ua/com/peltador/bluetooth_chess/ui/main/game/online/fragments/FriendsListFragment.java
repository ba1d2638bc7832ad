/*
 * Shows the signed-in player's friends in a vertical list, fed by a child listener on
 * COLLECTION_FRIENDS under the player's uid. Each child key is a friend's uid and its value a
 * boolean flag. Each true flag leads to a one-time read of that player's record, and the result
 * goes through addFriend into the list the adapter draws, after which the activity title is
 * refreshed. onCreateView has to run first, since it sets mContext, which every Firebase lookup
 * casts to BaseFirebaseActivity, and creates the list and adapter that addFriend and getSize use.
 */
package ua.com.peltador.bluetooth_chess.ui.main.game.online.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import ua.com.peltador.bluetooth_chess.R;
import ua.com.peltador.bluetooth_chess.data.models.Player;
import ua.com.peltador.bluetooth_chess.ui.main.game.base.BaseFirebaseActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.adapter.FriendsAdapter;

public class FriendsListFragment extends Fragment implements ChildEventListener {
    /**
     * Context of the container view, which every cast in this class expects to be a
     * BaseFirebaseActivity; it stays null until onCreateView runs.
     */
    Context mContext;
    RecyclerView friendsRecyclerView;
    FriendsAdapter friendsAdapter;
    /**
     * The same list instance is handed to the adapter, so adding to it here changes what the
     * adapter draws.
     */
    ArrayList<Player> friendList;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends_list, container, false);
        // Must be set before friends() below, which reads the activity through this field.
        mContext = container.getContext();

        // A fresh list for each view; when the listener is attached again, Firebase delivers
        // onChildAdded for every existing child, so the list fills again.
        friendList = new ArrayList<>();
        friendsRecyclerView = view.findViewById(R.id.friendsRecyclerView);

        friendsAdapter = new FriendsAdapter(mContext, friendList);
        friendsRecyclerView.setAdapter(friendsAdapter);

        friendsRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));

        // The list is still empty here; rows arrive later through onChildAdded.
        friendsAdapter.notifyDataSetChanged();

        // One listener per fragment: the one an earlier view attached comes off first, and the
        // rest come off in onDestroy.
        friends().removeEventListener(this);
        friends().addChildEventListener(this);

        return view;
    }


    @Override
    public void onDestroy() {
        // A null context means onCreateView never ran, so no listener was attached and friends()
        // has no activity to read from.
        if (mContext != null) {
            friends().removeEventListener(this);
        }
        super.onDestroy();
    }

    /**
     * Builds the path global/COLLECTION_FRIENDS/<uid>; for a player "u1" the listener watches
     * COLLECTION_FRIENDS/u1, whose children are friend uids.
     */
    private DatabaseReference friends() {
        return ((BaseFirebaseActivity) mContext).getGlobalDatabaseReference()
                .child("COLLECTION_FRIENDS")
                .child(((BaseFirebaseActivity) mContext).getUid());
    }

    public void addFriend(Player player) {
        // The duplicate check relies on Player's equals, so a friend delivered twice, for example
        // after the listener is attached again, gets one row.
        if (!friendList.contains(player)) {
            friendList.add(player);
            // Passes the same list again, then a full redraw, because the adapter is not told
            // which position changed.
            friendsAdapter.setFriendList(friendList);
            friendsAdapter.notifyDataSetChanged();

            ((BaseFirebaseActivity) mContext).updateTitle();
        }
    }

    @Override
    public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
        String ref = snapshot.getRef().toString();
        // Only children under the friends collection are handled.
        if (ref.contains("COLLECTION_FRIENDS")) {
            String friendUid = snapshot.getKey();
            // The stored value is cast straight to boolean; false entries are skipped and never
            // shown.
            boolean isFriend = (boolean) snapshot.getValue();
            // The player record is read once; addFriend's contains check keeps a friend to one row.
            if (isFriend) {
                ((BaseFirebaseActivity) mContext).getGlobalPlayerReference(friendUid).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        Player player = snapshot.getValue(Player.class);
                        addFriend(player);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }
        }
    }

    public int getSize() {
        // Before onCreateView there is no list, so the count is 0.
        if (friendList == null) { return 0; }
        return friendList.size();
    }

    /**
     * Changes, removals and moves are ignored, so a friend whose flag turns false or whose entry
     * is deleted stays in the list until the view is created again.
     */
    @Override
    public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

    }

    @Override
    public void onChildRemoved(@NonNull DataSnapshot snapshot) {

    }

    @Override
    public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

    }

    @Override
    public void onCancelled(@NonNull DatabaseError error) {

    }
}
