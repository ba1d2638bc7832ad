/*
 * Runs the online lobby for a signed-in Firebase user, in two tabs. incomeRequests is owned here;
 * IncomeRequestsFragment reads it through getIncomeRequestsList and is told about each insert or
 * removal by index, so the list and the fragment must change together. currentPlayer follows the
 * user's own player node from onCreate until onDestroy. The request listeners are added in onStart
 * and removed in onStop, and onStop also empties the list. A game opens in two ways: submitGame
 * stores this side's accept, and outcomeRequestsListener reacts when the asked player accepts a
 * request this user sent.
 */
package ua.com.peltador.bluetooth_chess.ui.main.game.online.online_game;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import ua.com.peltador.bluetooth_chess.R;
import ua.com.peltador.bluetooth_chess.data.models.GameRequest;
import ua.com.peltador.bluetooth_chess.data.models.Player;
import ua.com.peltador.bluetooth_chess.ui.main.game.base.BaseFirebaseActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.base.BaseGameActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.OnlineChessActivity;
import ua.com.peltador.bluetooth_chess.utils.Constants;

/**
 * Online lobby: players in one tab, incoming game requests in the other. A request accepted here
 * opens the game for this side; a request of this user accepted elsewhere opens it for the asker.
 */
public class OnlineGamesListActivity extends BaseFirebaseActivity implements
        PlayerListFragment.OnlinePlayersListener, IncomeRequestsFragment.IncomeRequestListener {

    /**
     * Row positions in the fragment are indexes into this list. That is why every add and remove
     * is followed by a notify call with the same index.
     */
    private final List<GameRequest> incomeRequests = new ArrayList<>();
    /**
     * One instance is kept because the listeners notify this exact fragment, and the pager must
     * show this same one.
     */
    private final IncomeRequestsFragment incomeRequestsFragment = new IncomeRequestsFragment();
    /**
     * Stays null until currentPlayerListener receives its first snapshot.
     */
    private Player currentPlayer;

    private final ValueEventListener currentPlayerListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            currentPlayer = dataSnapshot.getValue(Player.class);
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
        }
    };

    private final ChildEventListener incomeRequestsListener = new RequestsListener() {
        @Override
        public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            // Requests are added in the order they arrive, so the new row is at size - 1.
            incomeRequests.add(dataSnapshot.getValue(GameRequest.class));
            incomeRequestsFragment.notifyItemInserted(incomeRequests.size() - 1);
        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
            // The removed request is found with indexOf, which uses GameRequest.equals. If it is
            // not found (-1), nothing changes.
            int position = incomeRequests.indexOf(dataSnapshot.getValue(GameRequest.class));
            if (position >= 0) {
                incomeRequests.remove(position);
                incomeRequestsFragment.notifyItemRemoved(position);
            }
        }
    };

    // Requests this user made: the asked player's accept turns "submitted" on
    private final ChildEventListener outcomeRequestsListener = new RequestsListener() {
        @Override
        public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
            GameRequest request = dataSnapshot.getValue(GameRequest.class);
            // Boolean.TRUE.equals also covers a submitted value that is null.
            if (request != null && Boolean.TRUE.equals(request.getSubmitted())) {
                // false marks this side as the one that asked.
                startGameActivity(request, false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no signed-in user, no layout is set. onStart, onStop and onDestroy check the same
        // field.
        if (mFirebaseUser == null) {
            return;
        }
        setContentView(R.layout.activity_online_games);
        final String[] titles = {"Players", "Requests"};
        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Every position other than the requests tab gets a new PlayerListFragment.
                return position == Constants.ID_FRAGMENT_INCOME_REQUESTS ? incomeRequestsFragment : new PlayerListFragment();
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        // Added once here and removed in onDestroy, so currentPlayer stays current across onStop
        // and onStart.
        getOnlinePlayerReference().addValueEventListener(currentPlayerListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mFirebaseUser != null) {
            // When a child listener is added, Firebase replays the children already stored to
            // onChildAdded. That refills the list onStop emptied.
            getGlobalDatabaseReference().child(Constants.COLLECTION_INCOME_REQUESTS).child(getUid())
                    .addChildEventListener(incomeRequestsListener);
            getGlobalDatabaseReference().child(Constants.COLLECTION_OUTCOME_REQUESTS).child(getUid())
                    .addChildEventListener(outcomeRequestsListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mFirebaseUser != null) {
            // Listed again from the database on the next start
            getGlobalDatabaseReference().child(Constants.COLLECTION_INCOME_REQUESTS).child(getUid())
                    .removeEventListener(incomeRequestsListener);
            getGlobalDatabaseReference().child(Constants.COLLECTION_OUTCOME_REQUESTS).child(getUid())
                    .removeEventListener(outcomeRequestsListener);
            // The list and the recycler are cleared together so their sizes still match when the
            // replay begins.
            incomeRequests.clear();
            incomeRequestsFragment.clearRecycler();
        }
    }

    @Override
    protected void onDestroy() {
        if (mFirebaseUser != null) {
            getOnlinePlayerReference().removeEventListener(currentPlayerListener);
        }
        super.onDestroy();
    }

    @Override
    public Player getCurrentPlayer() {
        return currentPlayer;
    }

    @Override
    public DatabaseReference getDatabaseReference() {
        return getGlobalDatabaseReference();
    }

    @Override
    public void onProfileClicked(String askedUser) {
        openProfile(askedUser);
    }

    @Override
    public void onAskClicked(String askedUser) {
        getOnlinePlayerReference(askedUser).child("asks").child(getUid()).setValue(Constants.ASKED);
        // The notification text uses the name from currentPlayer, which is filled by
        // currentPlayerListener.
        sendNotification(Constants.TYPE_REQUEST_GAME, askedUser, "from " + currentPlayer.getName());
    }

    @Override
    public List<GameRequest> getIncomeRequestsList() {
        return incomeRequests;
    }

    @Override
    public void submitGame(DatabaseReference requestRef) {
        GameRequest request = null;
        for (GameRequest incomeRequest : incomeRequests) {
            // Finds the stored request whose uid equals the key of requestRef. The loop has no
            // break, so if several match, the last one is used.
            if (incomeRequest.getUid().equals(requestRef.getKey())) {
                request = incomeRequest;
            }
        }
        if (request == null) {
            return;
        }
        // The fragment has flipped the flag already: it is stored as it stands
        requestRef.child("submitted").setValue(request.getSubmitted());
        // Only an accept, where the flag is true, opens the game. A flag set back to false is just
        // stored.
        if (request.getSubmitted()) {
            startGameActivity(request, true);
        }
    }

    /**
     * The asker plays white and the player who accepted plays black, in one game keyed by the
     * request's uid.
     */
    @Override
    public void startGameActivity(GameRequest request, Boolean wasSubmitted) {
        // Both sides open the game under the request's uid. The extra is 2 for the side that
        // accepted and 1 for the side that asked.
        startActivity(new Intent(this, OnlineChessActivity.class)
                .putExtra(OnlineChessActivity.EXTRA_GAME_KEY, request.getUid())
                .putExtra(BaseGameActivity.GAME, BaseGameActivity.CHESS_CLASSIC)
                .putExtra("local_player_color", wasSubmitted ? 2 : 1));
    }

    /**
     * Gives empty versions of every callback, so each request listener overrides only the ones it
     * uses.
     */
    private abstract static class RequestsListener implements ChildEventListener {
        @Override
        public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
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
    }
}
