/*
 * Base for the incoming and outgoing friend-request lists: a subclass names the collection and
 * supplies the context, and this class listens to collection/<uid>, whose children are keys with a
 * pending flag. Each add, change or removal event reads the shared record under
 * FRIENDS_REQUESTS_COMMON with that key, picks the other player's uid from it, reads that player
 * once, and then adds or removes the request in the adapter and refreshes the activity title. The
 * adapter is built lazily by getAdapter and kept across views. getParentContext must return a
 * BaseFirebaseActivity before onCreateView runs.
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
import ua.com.peltador.bluetooth_chess.data.models.FriendRequest;
import ua.com.peltador.bluetooth_chess.data.models.Player;
import ua.com.peltador.bluetooth_chess.ui.main.game.base.BaseFirebaseActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.adapter.FriendRequestsListAdapter;

public abstract class FriendsRequestsFragment extends Fragment implements ChildEventListener {

    /**
     * Public so subclasses can set it from their container before calling this class's
     * onCreateView, where getParentContext is first needed.
     */
    public Context mContext;
    protected RecyclerView incomeRecyclerView;
    protected FriendRequestsListAdapter friendRequestsListAdapter;

    /**
     * The collection name is used both to build the listened path and to filter events, and
     * "FRIENDS_REQUESTS_INCOME" also switches which uid is shown.
     */
    public abstract String getCollection();
    public abstract Context getParentContext();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_income_requests, container, false);

        incomeRecyclerView = view.findViewById(R.id.incomeRequestsRecyclerView);

        // Reuses any adapter built earlier, so requests already added survive view recreation; it
        // is given the current context.
        friendRequestsListAdapter = getAdapter(getParentContext());
        incomeRecyclerView.setAdapter(friendRequestsListAdapter);

        incomeRecyclerView.setLayoutManager(new LinearLayoutManager(getParentContext(), LinearLayoutManager.VERTICAL, false));

        friendRequestsListAdapter.notifyDataSetChanged();

        // One listener per fragment: the one an earlier view attached comes off first, and the
        // rest come off in onDestroy.
        requests().removeEventListener(this);
        requests().addChildEventListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        // Without a context, requests() cannot reach the activity, so nothing is detached.
        if (getParentContext() != null) {
            requests().removeEventListener(this);
        }
        super.onDestroy();
    }

    /**
     * For the income subclass and uid "u1" this is global/FRIENDS_REQUESTS_INCOME/u1.
     */
    private DatabaseReference requests() {
        return ((BaseFirebaseActivity)getParentContext()).getGlobalDatabaseReference()
                .child(getCollection())
                .child(((BaseFirebaseActivity)getParentContext()).getUid());
    }

    /**
     * Adding and redrawing are left to the adapter; the title refresh follows so it can reflect
     * the new count.
     */
    public void addRequest(FriendRequest request) {
        getAdapter(getParentContext()).addFriendRequest(request);
        ((BaseFirebaseActivity) getParentContext()).updateTitle();

    }

    public void removeRequest(FriendRequest request) {
        getAdapter(getParentContext()).removeFriendRequest(request);
        ((BaseFirebaseActivity) getParentContext()).updateTitle();
    }

    /**
     * Creates the adapter on first use with an empty list and this collection's name; later calls
     * return the same adapter but replace its context each time.
     */
    public FriendRequestsListAdapter getAdapter(Context context) {
        if (friendRequestsListAdapter == null) {
            friendRequestsListAdapter = new FriendRequestsListAdapter(context, new ArrayList<>(), getCollection());
        }
        friendRequestsListAdapter.setContext(context);
        return friendRequestsListAdapter;
    }

    @Override
    public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
        String ref = snapshot.getRef().toString();
        // Events from outside this fragment's collection are ignored.
        if (ref.contains(getCollection())) {
            // The child key is also the key of the shared record under FRIENDS_REQUESTS_COMMON.
            String uid = snapshot.getKey();
            boolean isPending = (boolean) snapshot.getValue();
            // Both records are read once, so a later change to either does not add the request
            // again after it has been accepted or removed.
            if (isPending) {
                ((BaseFirebaseActivity)getParentContext()).getGlobalDatabaseReference().child("FRIENDS_REQUESTS_COMMON").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        String ref = snapshot.getRef().toString();
                        if (ref.contains("FRIENDS_REQUESTS_COMMON")) {
                            FriendRequest request = snapshot.getValue(FriendRequest.class);
                            // A missing shared record yields null, and nothing is added.
                            if (request == null) { return; }
                            // Picks the other player: on the income list, if this user is the
                            // receiver, the creator is shown; otherwise the receiver is. For
                            // example, an outgoing request created by "me" for receiver "b"
                            // resolves to "b".
                            String playerUid = getCollection().equals("FRIENDS_REQUESTS_INCOME") && request.getReceiver().equals(((BaseFirebaseActivity) getParentContext()).getUid()) ? request.getCreator() : request.getReceiver();
                            ((BaseFirebaseActivity)getParentContext()).getGlobalPlayerReference(playerUid).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    Player player = snapshot.getValue(Player.class);
                                    // setPlayer's return value is passed on, so the request
                                    // reaches the adapter with the fetched player attached.
                                    addRequest(request.setPlayer(player));
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }
        }
    }

    /**
     * A change is acted on only when the flag turns false, which removes the request; a flag
     * turning true does not add it here.
     */
    @Override
    public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
        String ref = snapshot.getRef().toString();
        if (ref.contains(getCollection())) {
            String uid = snapshot.getKey();
            boolean isPending = (boolean) snapshot.getValue();
            if (!isPending) {
                ((BaseFirebaseActivity)getParentContext()).getGlobalDatabaseReference().child("FRIENDS_REQUESTS_COMMON").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        String ref = snapshot.getRef().toString();
                        if (ref.contains("FRIENDS_REQUESTS_COMMON")) {
                            FriendRequest request = snapshot.getValue(FriendRequest.class);
                            if (request == null) { return; }
                            String playerUid = getCollection().equals("FRIENDS_REQUESTS_INCOME") && request.getReceiver().equals(((BaseFirebaseActivity) getParentContext()).getUid()) ? request.getCreator() : request.getReceiver();
                            ((BaseFirebaseActivity)getParentContext()).getGlobalPlayerReference(playerUid).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    Player player = snapshot.getValue(Player.class);
                                    // Removal goes through the adapter with the same request data
                                    // rebuilt from the shared record and player.
                                    removeRequest(request.setPlayer(player));
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }
        }
    }

    /**
     * Deleting an entry removes the request only if its last value was still pending; one whose
     * flag had already turned false was removed in onChildChanged.
     */
    @Override
    public void onChildRemoved(@NonNull DataSnapshot snapshot) {
        String ref = snapshot.getRef().toString();
        if (ref.contains(getCollection())) {
            String uid = snapshot.getKey();
            // For a removed child the snapshot holds the value it had just before deletion.
            boolean isPending = (boolean) snapshot.getValue();
            if (isPending) {
                ((BaseFirebaseActivity)getParentContext()).getGlobalDatabaseReference().child("FRIENDS_REQUESTS_COMMON").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        String ref = snapshot.getRef().toString();
                        if (ref.contains("FRIENDS_REQUESTS_COMMON")) {
                            FriendRequest request = snapshot.getValue(FriendRequest.class);
                            if (request == null) { return; }
                            String playerUid = getCollection().equals("FRIENDS_REQUESTS_INCOME") && request.getReceiver().equals(((BaseFirebaseActivity) getParentContext()).getUid()) ? request.getCreator() : request.getReceiver();
                            ((BaseFirebaseActivity)getParentContext()).getGlobalPlayerReference(playerUid).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    Player player = snapshot.getValue(Player.class);
                                    removeRequest(request.setPlayer(player));
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }
        }
    }

    @Override
    public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

    }

    @Override
    public void onCancelled(@NonNull DatabaseError error) {

    }

    /**
     * Counts the adapter's items, creating an empty adapter first if none exists yet.
     */
    public int getSize() {
        return getAdapter(getParentContext()).getItemCount();
    }
}
