/*
 * Shows another player's profile, with its name and avatar read from the online player record of
 * the id in EXTRA_PROFILE_ID, and a friend button whose action depends on currentStatus. The
 * activity itself is the ValueEventListener for several database paths, and onDataChange tells
 * them apart by a substring of the snapshot's reference. Outgoing request ids lead to one listener
 * per request on FRIENDS_REQUESTS_COMMON. A WAITING or CANCELLED request to this profile, or a
 * true entry for the user in the profile's COLLECTION_FRIENDS, sets the status and the button.
 * These listeners are attached in onStart and removed in onStop, and the banner ad follows resume,
 * pause and destroy.
 */
package ua.com.peltador.bluetooth_chess.ui.main.game.online;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import ua.com.peltador.bluetooth_chess.R;
import ua.com.peltador.bluetooth_chess.data.models.FriendRequest;
import ua.com.peltador.bluetooth_chess.data.models.FriendRequestStatus;
import ua.com.peltador.bluetooth_chess.data.models.Player;
import ua.com.peltador.bluetooth_chess.ui.main.game.base.BaseFirebaseActivity;

public class ProfileActivity extends BaseFirebaseActivity implements ValueEventListener, View.OnClickListener {
    TextView userNameTextView;
    CircleImageView mAvatar;
    CardView messageCardView;
    CardView followCardView;
    CardView addFriendCardView;
    TextView addFriendText;

    String profileUid;
    FloatingActionButton addFriendFAB;
    /**
     * Null until a request or friendship is seen; onClick branches on it. currentFriendRequest is
     * the request that a click on WAITING cancels.
     */
    FriendRequestStatus currentStatus;
    FriendRequest currentFriendRequest;
    // Requests whose FRIENDS_REQUESTS_COMMON record this screen listens to, one listener each.
    final Set<String> watchedRequests = new HashSet<>();

    AdView mAdView;

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        userNameTextView = findViewById(R.id.userNameTextView);
        mAvatar = findViewById(R.id.avatar);
        messageCardView = findViewById(R.id.messageCardView);
        followCardView = findViewById(R.id.followCardView);
        addFriendCardView = findViewById(R.id.addFriendCardView);
        addFriendText = findViewById(R.id.addFriendText);
        addFriendFAB = findViewById(R.id.addFriendFAB);

        messageCardView.setOnClickListener(this);
        followCardView.setOnClickListener(this);
        addFriendCardView.setOnClickListener(this);

        // The intent must carry extras with EXTRA_PROFILE_ID; every listener path and the
        // own-profile check use this id.
        profileUid = getIntent().getExtras().getString("EXTRA_PROFILE_ID");

        // A one-time read for the header; a missing record leaves the name and avatar unset.
        getOnlinePlayerReference(profileUid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Player player = dataSnapshot.getValue(Player.class);
                if (player != null) {
                    initUI(player);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        initAds();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Attached on every start, as onStop removes them.
        // The user's outgoing requests, as request id -> Boolean. Each id set to true gets its own
        // listener on FRIENDS_REQUESTS_COMMON.
        getGlobalDatabaseReference().child("FRIENDS_REQUESTS_OUTCOME").child(mFirebaseUser.getUid()).addValueEventListener(this);
        // The profile's friends map, checked in onDataChange for the current user's uid.
        getGlobalDatabaseReference().child("COLLECTION_FRIENDS").child(profileUid).addValueEventListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getOnlinePlayerReference(profileUid).removeEventListener(this);
        getGlobalDatabaseReference().child("FRIENDS_REQUESTS_OUTCOME").child(mFirebaseUser.getUid()).removeEventListener(this);
        getGlobalDatabaseReference().child("COLLECTION_FRIENDS").child(profileUid).removeEventListener(this);
        // Clearing the set matters, because the next onStart's outcome snapshot re-adds each
        // request through checkOutcomeRequest, and a stale id would be skipped there.
        for (String requestID : watchedRequests) {
            globalDatabaseReference.child("FRIENDS_REQUESTS_COMMON").child(requestID).removeEventListener(this);
        }
        watchedRequests.clear();
    }

    public void initUI(Player otherPlayer) {
        this.userNameTextView.setText(otherPlayer.getName());
        Picasso.with(this).load(otherPlayer.getAvatar()).into(mAvatar);
    }

    /**
     * Dispatches on the reference's string form, and the first branch that matches wins.
     */
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot.getRef().toString().contains("online-players-1")) {
            Player player = dataSnapshot.getValue(Player.class);
            if (player != null && player.getName() != null) {
                initUI(player);
            }
        } else if (dataSnapshot.getRef().toString().contains("FRIENDS_REQUESTS_OUTCOME")) {
            HashMap<String, Boolean> outcomeRequests = (HashMap<String, Boolean>) dataSnapshot.getValue();
            if (outcomeRequests != null) {
                Set<String> keys = outcomeRequests.keySet();
                for (String key : keys) {
                    // Only ids set to true get a listener on their common record.
                    if (outcomeRequests.get(key)) {
                        checkOutcomeRequest(key);
                    }
                }
            }

        } else if (dataSnapshot.getRef().toString().contains("FRIENDS_REQUESTS_COMMON")) {
            FriendRequest commonRequest = dataSnapshot.getValue(FriendRequest.class);
            // Every outgoing request of the user arrives here, but only those sent to this profile
            // count. Of those, only WAITING and CANCELLED change the button, and acceptance is
            // shown through the COLLECTION_FRIENDS branch instead. When several requests to this
            // profile exist, the last snapshot delivered wins.
            if (commonRequest != null && commonRequest.getReceiver().equals(profileUid)) {
                if (commonRequest.getStatus().equals(FriendRequestStatus.WAITING)
                        || commonRequest.getStatus().equals(FriendRequestStatus.CANCELLED)) {
                    currentFriendRequest = commonRequest;
                    currentStatus = commonRequest.getStatus();
                    setUIStatus(currentStatus);
                }
            }
        } else if (dataSnapshot.getRef().toString().contains("COLLECTION_FRIENDS")) {
            HashMap<String, Boolean> friends = (HashMap<String, Boolean>) dataSnapshot.getValue();
            if (friends != null) {
                // Only a true entry for the current user sets ACCEPTED; a missing or false entry
                // leaves the current status unchanged.
                Boolean value = friends.get(getUid());
                if (value != null && value) {
                    currentStatus = FriendRequestStatus.ACCEPTED;
                    setUIStatus(currentStatus);
                }
            }
        }
    }

    /**
     * The icon and label show what a click will do: close for WAITING and ACCEPTED, where a click
     * cancels or unfriends, and add for CANCELLED and any other status.
     */
    private void setUIStatus(FriendRequestStatus status) {
        switch (status) {
            case WAITING:
                addFriendFAB.setImageDrawable(ContextCompat.getDrawable(this, android.R.drawable.ic_menu_close_clear_cancel));
                addFriendText.setText("Cancel");
                break;
            case CANCELLED:
                addFriendFAB.setImageDrawable(ContextCompat.getDrawable(this, android.R.drawable.ic_input_add));
                addFriendText.setText(R.string.text_add_friend);
                break;
            case ACCEPTED:
                addFriendFAB.setImageDrawable(ContextCompat.getDrawable(this, android.R.drawable.ic_menu_close_clear_cancel));
                addFriendText.setText("In Friends");
                break;
            default:
                addFriendFAB.setImageDrawable(ContextCompat.getDrawable(this, android.R.drawable.ic_input_add));
                addFriendText.setText(R.string.text_add_friend);
                break;
        }
    }

    private void checkOutcomeRequest(String requestID) {
        // Set.add returns false for an id already watched, so repeated outcome snapshots never
        // stack a second listener on the same request.
        if (watchedRequests.add(requestID)) {
            globalDatabaseReference.child("FRIENDS_REQUESTS_COMMON").child(requestID).addValueEventListener(this);
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.messageCardView:
                openMessagesActivity();
                break;
            case R.id.followCardView:
                Snackbar.make(findViewById(android.R.id.content), "This feature is under construction", Snackbar.LENGTH_LONG)
                        .setAction("CLOSE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        })
                        .setActionTextColor(getResources().getColor(R.color.colorAccent))
                        .show();
                break;
            case R.id.addFriendCardView:
                // A user cannot befriend their own profile.
                if (getUid().equals(profileUid)) {
                    Snackbar.make(findViewById(android.R.id.content), "It is you", Snackbar.LENGTH_LONG)
                            .setAction("CLOSE", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            })
                            .setActionTextColor(getResources().getColor(R.color.colorAccent))
                            .show();
                    return;
                }
                // A null status means no request or friendship has been seen yet, and CANCELLED
                // that the last one was cancelled or the friend removed, so a click creates a new
                // request.
                if (currentStatus != null && !currentStatus.equals(FriendRequestStatus.CANCELLED)) {
                    if (currentStatus.equals(FriendRequestStatus.WAITING)) {
                        // currentStatus stays WAITING here; it changes when the request's common
                        // listener reports the new status.
                        cancelFriendRequest(currentFriendRequest);
                        currentFriendRequest = null;
                    } else if (currentStatus.equals(FriendRequestStatus.ACCEPTED)) {
                        // Remove only the current user from the profile's friends
                        getGlobalDatabaseReference().child("COLLECTION_FRIENDS").child(profileUid).child(getUid()).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // The COLLECTION_FRIENDS branch only ever sets ACCEPTED, so the
                                // switch back to CANCELLED is made here, once the removal
                                // completes.
                                currentStatus = FriendRequestStatus.CANCELLED;
                                setUIStatus(currentStatus);
                            }
                        });
                    }
                } else {
                    // The creator is the current user and the receiver is this profile; the button
                    // changes only once the outcome and common listeners report the new request.
                    FriendRequest request = new FriendRequest()
                            .setCreationDate(Calendar.getInstance().getTimeInMillis())
                            .setCreator(mFirebaseUser.getUid())
                            .setReceiver(profileUid)
                            .setStatus(FriendRequestStatus.WAITING);
                    sendFriendRequest(request);
                    sendNotification("TYPE_REQUEST_FRIEND", profileUid, getString(R.string.text_add_to_friend));
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Loads a default ad request into the banner; the lifecycle methods below pause, resume and
     * destroy that same view.
     */
    public void initAds() {
        mAdView = findViewById(R.id.adViewProfile);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    protected void onPause() {
        // The ad is paused before super.onPause, and onResume resumes it after super.onResume.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }
}
