/*
 * Shows a chat screen with a horizontal strip of the user's friends and the conversation with the
 * friend picked from that strip. The strip is filled from the user's friends node, with one read
 * of each friend's player record, and an alerts node marks friends who have unread messages.
 * Calling updateMessages with a player swaps in a FirebaseUI adapter on that pair's conversation
 * and clears the friend's unread flag. Sending writes the message into both users' copies of the
 * conversation, raises the receiver's flag and sends a notification. The three database listeners
 * stay attached until onDestroy, while the message adapter stops on pause and restarts on resume.
 */
package ua.com.peltador.bluetooth_chess.ui.main.game.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import ua.com.peltador.bluetooth_chess.R;
import ua.com.peltador.bluetooth_chess.data.models.FriendlyMessage;
import ua.com.peltador.bluetooth_chess.data.models.Player;
import ua.com.peltador.bluetooth_chess.ui.main.game.base.BaseFirebaseActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.adapter.PlayersRecyclerViewAdapter;

public class MessagesActivity extends BaseFirebaseActivity {
    /**
     * View types returned by getItemViewType: 0 when a message's name field equals the current
     * uid, 1 otherwise, and onCreateViewHolder turns each into its own item layout.
     */
    private static final int TYPE_FROM_ME = 0;
    private static final int TYPE_FROM_OTHER = 1;

    RecyclerView messagesRecyclerView;
    FirebaseRecyclerOptions<FriendlyMessage> options;
    FirebaseRecyclerAdapter<FriendlyMessage, MessageViewHolder> mFirebaseAdapter;
    LinearLayoutManager mLinearLayoutManager;

    ArrayList<Player> playerArrayList;
    PlayersRecyclerViewAdapter playersAdapter;
    RecyclerView playersRecyclerView;

    /**
     * Filled in asynchronously by mePlayerListener, so it is null until the first snapshot of the
     * user's own record arrives; onBindViewHolder and the send click both read it.
     */
    Player mePlayer;
    /**
     * Set by updateMessages before the message adapter starts, and read at bind time for the other
     * side's avatar and online dot.
     */
    Player otherPlayer;

    // Kept to be removed in onDestroy.
    ValueEventListener mePlayerListener;
    ChildEventListener friendsListener;
    ValueEventListener alertsListener;

    /**
     * One holder class serves both item layouts, so each layout needs all three ids for the fields
     * to be found.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView messageTextView;
        CircleImageView avatarImageView;
        CircleImageView onlineImageView;

        public MessageViewHolder(View v) {
            super(v);
            messageTextView = itemView.findViewById(R.id.messageTextView);
            avatarImageView = itemView.findViewById(R.id.avatarImageView);
            onlineImageView = itemView.findViewById(R.id.onlineColorImageView);
        }
    }

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Messages");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // This list is handed to the players adapter; the listeners below change it and then call
        // notifyDataSetChanged so the strip redraws.
        playerArrayList = new ArrayList<>();
        playersRecyclerView = findViewById(R.id.playersRecyclerView);
        playersAdapter = new PlayersRecyclerViewAdapter(MessagesActivity.this, playerArrayList);
        playersRecyclerView.setAdapter(playersAdapter);
        playersRecyclerView.setLayoutManager(new LinearLayoutManager(MessagesActivity.this, LinearLayoutManager.HORIZONTAL, false));
        // Each change of the user's own record replaces mePlayer with a freshly read object.
        mePlayerListener = getGlobalPlayerReference(getUid()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                mePlayer = dataSnapshot.getValue(Player.class);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        // Each friend key starts a one-time read of that friend's player record, which runs the
        // add-if-absent check below.
        friendsListener = getGlobalFriendsReference(getUid()).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull final DataSnapshot dataSnapshot, @Nullable String s) {
                getGlobalPlayerReference(dataSnapshot.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        Player player = dataSnapshot.getValue(Player.class);
                        // The duplicate check relies on Player.equals, so a friend read twice is
                        // added once only if equals matches two reads of the same user;
                        // notifyDataSetChanged runs whether or not anything was added.
                        if (playerArrayList.indexOf(player) < 0) {
                            playerArrayList.add(player);
                        }
                        playersAdapter.notifyDataSetChanged();
                        // The first player in the list is selected while none is, so a choice the
                        // user made stays.
                        if (playersAdapter.getSelectedPlayer() == null) {
                            playersAdapter.setSelectedPlayer(playerArrayList.get(0));
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // The node maps sender uid to Boolean, and true means unread messages from that sender;
        // every change re-reads each flagged sender once and marks the matching entry in the
        // strip.
        alertsListener = getGlobalDatabaseReference().child("COLLECTION_ALERTS_NEW_MESSAGES").child(getUid()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    // The cast expects the map of Booleans that the send click and
                    // setAllMessagesReadByPlayer write under this node.
                    HashMap<String, Boolean> userUidsWithIncomeMessages = (HashMap<String, Boolean>) dataSnapshot.getValue();
                    if (userUidsWithIncomeMessages != null) {
                        Set<String> uids = userUidsWithIncomeMessages.keySet();
                        for (String uid : uids) {
                            if (userUidsWithIncomeMessages.get(uid)) {
                                getGlobalPlayerReference(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        Player player = dataSnapshot.getValue(Player.class);
                                        // The match is looked up by equals, and the flag is set on
                                        // the list's own element rather than on the fresh copy,
                                        // because only the list element is what the strip draws; a
                                        // sender not yet in the list is skipped.
                                        int index = playerArrayList.indexOf(player);
                                        if (index >= 0) {
                                            playerArrayList.get(index).setIncomeMessages(true);
                                            playersAdapter.notifyDataSetChanged();
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });
                            }
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        final EditText messageEditText = findViewById(R.id.messageEditText);
        messagesRecyclerView = findViewById(R.id.messagesRecyclerView);

        CardView sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input sends nothing.
                String textMessage = messageEditText.getText().toString();
                if (textMessage.length() == 0) {
                    return;
                }
                // getOtherUid falls back to the user's own uid when no friend is selected, so this
                // check blocks sending with no conversation chosen.
                if (getUid().equals(getOtherUid())) {
                    return;
                }

                // The second argument is the sender's uid, which comes back through getName() and
                // decides which item layout a message gets.
                FriendlyMessage friendlyMessage = new FriendlyMessage(textMessage, getUid(), null, null);
                // Each user owns a copy of the conversation at COLLECTION_MESSAGES/<owner>/<peer>,
                // and updateMessages reads only the owner's copy, so both writes are needed for
                // the two sides to see the message; each push creates its own key.
                MessagesActivity.this.getGlobalDatabaseReference()
                        .child("COLLECTION_MESSAGES")
                        .child(getUid())
                        .child(getOtherUid())
                        .push()
                        .setValue(friendlyMessage);
                MessagesActivity.this.getGlobalDatabaseReference()
                        .child("COLLECTION_MESSAGES")
                        .child(getOtherUid())
                        .child(getUid())
                        .push()
                        .setValue(friendlyMessage);

                // Raises the flag under the receiver's alerts node, keyed by the sender, which the
                // receiver's alertsListener turns into an unread mark on the sender.
                MessagesActivity.this.getGlobalDatabaseReference()
                        .child("COLLECTION_ALERTS_NEW_MESSAGES")
                        .child(getOtherUid())
                        .child(getUid())
                        .setValue(true);

                // Clear input box
                messageEditText.setText("");
                // Needs mePlayer to have been loaded by mePlayerListener, since the notification
                // text uses the user's name.
                sendNotification("TYPE_REQUEST_MESSAGE", getOtherUid(), "from " + mePlayer.getName());
            }
        });
    }

    /**
     * Returns the uid of the friend selected in the strip, or the user's own uid when none is
     * selected, which the send click treats as no conversation.
     */
    private String getOtherUid() {
        Player player = playersAdapter.getSelectedPlayer();
        if (player == null) return getUid();
        return player.getUid();
    }

    /**
     * Clears the unread mark both on the given object, which must be the list element for the
     * strip to change, and in the database; writing false keeps the key, and alertsListener skips
     * false entries.
     */
    public void setAllMessagesReadByPlayer(Player player) {
        player.setIncomeMessages(false);
        playersAdapter.notifyDataSetChanged();
        getGlobalDatabaseReference()
                .child("COLLECTION_ALERTS_NEW_MESSAGES")
                .child(getUid())
                .child(player.getUid())
                .setValue(false);
    }

    /**
     * Switches the message list to the given player: it stops the old adapter, stores the player
     * and clears its unread flag, then builds and starts a new adapter. The player is stored first
     * because binding reads otherPlayer.
     */
    public void updateMessages(final Player otherPlayer) {
        // The previous conversation's adapter stops listening before it is replaced.
        if (mFirebaseAdapter != null) {
            mFirebaseAdapter.stopListening();
        }
        setOtherPlayer(otherPlayer);
        setAllMessagesReadByPlayer(otherPlayer);
        SnapshotParser<FriendlyMessage> parser = new SnapshotParser<FriendlyMessage>() {
            @NonNull
            @Override
            public FriendlyMessage parseSnapshot(@NonNull DataSnapshot dataSnapshot) {
                // Copies the push key into the message as its id, so each item knows its database
                // key.
                FriendlyMessage friendlyMessage = dataSnapshot.getValue(FriendlyMessage.class);
                if (friendlyMessage != null) {
                    friendlyMessage.setId(dataSnapshot.getKey());
                }
                return friendlyMessage;
            }
        };

        // Only the current user's copy of the conversation is shown.
        DatabaseReference messagesRef = getGlobalDatabaseReference()
                .child("COLLECTION_MESSAGES")
                .child(getUid())
                .child(otherPlayer.getUid());

        options =
                new FirebaseRecyclerOptions.Builder<FriendlyMessage>()
                        .setQuery(messagesRef, parser)
                        .build();

        mFirebaseAdapter = new FirebaseRecyclerAdapter<FriendlyMessage, MessageViewHolder>(options) {
            @Override
            public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                // The default branch also covers TYPE_FROM_OTHER, so any type other than 0 gets
                // the other-side layout.
                switch (viewType) {
                    case TYPE_FROM_ME:
                        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
                        return new MessageViewHolder(inflater.inflate(R.layout.item_message_from_me, viewGroup, false));
                    case TYPE_FROM_OTHER:
                    default:
                        inflater = LayoutInflater.from(viewGroup.getContext());
                        return new MessageViewHolder(inflater.inflate(R.layout.item_message_from_other, viewGroup, false));
                }
            }

            @Override
            public int getItemViewType(int position) {
                FriendlyMessage item = getItem(position);
                // getName() holds the sender's uid, as written by the send click.
                if (item.getName().equals(getUid())) {
                    return TYPE_FROM_ME;
                } else {
                    return TYPE_FROM_OTHER;
                }
            }

            @Override
            protected void onBindViewHolder(MessageViewHolder viewHolder,
                                            int position,
                                            FriendlyMessage friendlyMessage) {

                // Only messages with text have their views filled in.
                if (friendlyMessage.getText() != null) {
                    viewHolder.messageTextView.setText(friendlyMessage.getText());
                    viewHolder.messageTextView.setVisibility(TextView.VISIBLE);
                    // The user's own messages show the user's avatar with the online colour; the
                    // other side's messages show otherPlayer's avatar, or the hat drawable when it
                    // has none, and a dot for its online state at bind time.
                    if (friendlyMessage.getName().equals(mePlayer.getUid())) {
                        Picasso.with(MessagesActivity.this).load(mePlayer.getAvatar()).into(viewHolder.avatarImageView);
                        viewHolder.onlineImageView.setImageResource(R.color.onlineColor);
                    } else {
                        if (otherPlayer.getAvatar() != null) {
                            Picasso.with(MessagesActivity.this).load(otherPlayer.getAvatar()).into(viewHolder.avatarImageView);
                        } else {
                            Picasso.with(MessagesActivity.this).load(R.drawable.ic_hat_in_circle).into(viewHolder.avatarImageView);
                        }
                        if (otherPlayer.getOnline()) {
                            viewHolder.onlineImageView.setImageResource(R.color.onlineColor);
                        } else {
                            viewHolder.onlineImageView.setImageResource(R.color.offlineColor);
                        }
                    }
                }
            }
        };

        // Auto-scrolls on inserts. For example, with 10 messages where position 9 is fully
        // visible, a message inserted at 10 makes the count 11; 10 >= 10 and 9 == 10 - 1, so the
        // list scrolls to 10. If the user has scrolled up so that only position 5 is visible,
        // nothing moves.
        mFirebaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                int friendlyMessageCount = mFirebaseAdapter.getItemCount();
                int lastVisiblePosition =
                        mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                // If the recycler view is initially being loaded or the
                // user is at the bottom of the list, scroll to the bottom
                // of the list to show the newly added message.
                if (lastVisiblePosition == RecyclerView.NO_POSITION ||
                        (positionStart >= (friendlyMessageCount - 1) &&
                                lastVisiblePosition == (positionStart - 1))) {
                    messagesRecyclerView.scrollToPosition(positionStart);
                }
            }
        });

        // Created before startListening, so the manager exists by the time the observer first
        // reads it on an insert.
        mLinearLayoutManager = new LinearLayoutManager(this);
        // Stacks items from the bottom so the newest message sits at the bottom of the screen.
        mLinearLayoutManager.setStackFromEnd(true);
        messagesRecyclerView.setLayoutManager(mLinearLayoutManager);
        messagesRecyclerView.setAdapter(mFirebaseAdapter);
        mFirebaseAdapter.notifyDataSetChanged();
        mFirebaseAdapter.startListening();
    }

    @Override
    public void onPause() {
        // mFirebaseAdapter is null until a conversation has been opened, hence the checks here and
        // in onResume.
        if (mFirebaseAdapter != null) {
            mFirebaseAdapter.stopListening();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mFirebaseAdapter != null) {
            mFirebaseAdapter.startListening();
        }
    }

    @Override
    protected void onDestroy() {
        // All three listeners are assigned together in onCreate, so one null check covers them;
        // each is removed from a reference to the same path it was added on.
        if (mePlayerListener != null) {
            getGlobalPlayerReference(getUid()).removeEventListener(mePlayerListener);
            getGlobalFriendsReference(getUid()).removeEventListener(friendsListener);
            getGlobalDatabaseReference().child("COLLECTION_ALERTS_NEW_MESSAGES").child(getUid()).removeEventListener(alertsListener);
        }
        super.onDestroy();
    }

    public void setOtherPlayer(Player otherPlayer) {
        this.otherPlayer = otherPlayer;
    }

    public Player getOtherPlayer() {
        return otherPlayer;
    }
}
