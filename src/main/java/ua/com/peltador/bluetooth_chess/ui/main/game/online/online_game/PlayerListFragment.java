/*
 * Shows a live list of players from the database and lets the user open a player's profile or send
 * that player a game request. The host activity supplies the database reference, the current
 * player and the click callbacks through OnlinePlayersListener, and it is also cast to
 * BaseFirebaseActivity for the user id and the players query. mContext is set in onCreateView, so
 * getUid and getQuery work only after it. onActivityCreated builds a FirebaseRecyclerAdapter over
 * that query, onStart and onStop start and stop its listening, and tapping a row's ask control
 * writes a request under both users and records it in requestedUserMap.
 */
package ua.com.peltador.bluetooth_chess.ui.main.game.online.online_game;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ua.com.peltador.bluetooth_chess.R;
import ua.com.peltador.bluetooth_chess.data.models.GameRequest;
import ua.com.peltador.bluetooth_chess.data.models.Player;
import ua.com.peltador.bluetooth_chess.ui.main.game.base.BaseFirebaseActivity;
import ua.com.peltador.bluetooth_chess.ui.views.viewholders.PlayerViewHolder;
import ua.com.peltador.bluetooth_chess.utils.Constants;

public class PlayerListFragment extends AbstractOnlineListFragment {


    private static final String TAG = "PlayerListFragment";
    private RecyclerView mRecycler;
    private LinearLayoutManager mManager;
    private Context mContext;
    /**
     * Maps each asked player's uid to the id of the request last sent to them from this fragment,
     * so a second ask to the same player replaces the earlier id.
     */
    private Map<String, String> requestedUserMap = new HashMap<>();
    private OnlinePlayersListener onlinePlayersListener;
    private FirebaseRecyclerAdapter<Player, PlayerViewHolder> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The container's context is taken as the host; if it does not implement
        // OnlinePlayersListener, the cast throws ClassCastException.
        onlinePlayersListener =(OnlinePlayersListener) (mContext = container.getContext());

        View rootView = inflater.inflate(R.layout.fragment_online_players, container, false);

        mRecycler = rootView.findViewById(R.id.players_list);
        mRecycler.setHasFixedSize(true);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mManager = new LinearLayoutManager(getActivity());
        // Reverse layout together with stack-from-end puts the last item of the query at the top,
        // so players with the highest isUserOnlineInt are listed first.
        mManager.setReverseLayout(true);
        mManager.setStackFromEnd(true);
        mRecycler.setLayoutManager(mManager);

        // Set up FirebaseRecyclerAdapter with the Query
        DatabaseReference databaseReference = onlinePlayersListener.getDatabaseReference();
        // The result depends only on the activity's players query; neither argument changes it.
        Query playersQuery = getQuery(databaseReference, Constants.getSubCollection());

        FirebaseRecyclerOptions<Player> options =
                new FirebaseRecyclerOptions.Builder<Player>()
                        .setQuery(playersQuery, Player.class)
                        .build();

        mAdapter = new FirebaseRecyclerAdapter<Player, PlayerViewHolder>(options) {
            @NonNull
            @Override
            public PlayerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                return new PlayerViewHolder(mContext, inflater.inflate(R.layout.item_player, parent, false));
            }

            @Override
            protected void onBindViewHolder(@NonNull PlayerViewHolder viewHolder, final int position, final Player model) {

                final DatabaseReference postRef = getRef(position);

                final String postKey = postRef.getKey();

                // Rows with no data, or with no name, get no binding and no click listener.
                if(model==null)
                    return;
                if(model!=null&&model.getName()==null){
                    return;
                }

                // The ask button shows only when this player's asks map has no entry for the
                // current user and the row is not the current user. For example, a row whose asks
                // already hold our uid gets an invisible button, and INVISIBLE keeps its space in
                // the layout.
                if(!model.asks.containsKey(getUid())&&!model.getUid().equals(getUid()))//turn on playButton
                    viewHolder.askToPlay.setVisibility(View.VISIBLE);
                else
                    viewHolder.askToPlay.setVisibility(View.INVISIBLE);


                // Bind player to ViewHolder; a click on the root view opens the profile, any other click asks to play
                viewHolder.bindToPost(model, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Any clicked view other than the row root counts as an ask: the host is
                        // told first, then the request is written.
                        if(view.getId()!=R.id.playerRootView) {
                            onlinePlayersListener.onAskClicked(model.getUid());
                            writeNewRequest(model.getUid());
                        }
                        else onlinePlayersListener.onProfileClicked(model.getUid());
                    }
                });
            }
        };
        mRecycler.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

    }

    @Override
    public void onStart() {
        super.onStart();
        if (mAdapter != null) {
            // On the first start the adapter already exists, because onActivityCreated runs before
            // onStart; between onStop and the next onStart the list receives no database changes.
            mAdapter.startListening();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAdapter != null) {
            mAdapter.stopListening();
        }
    }

    public String getUid() {
        // Works only when the host is a BaseFirebaseActivity and onCreateView has already set
        // mContext.
        return ((BaseFirebaseActivity)mContext).getUid();
    }


    public Query getQuery(DatabaseReference databaseReference, String uid) {

        // orderByChild sorts ascending by isUserOnlineInt, and the reversed layout then shows the
        // largest values at the top.
        return  ((BaseFirebaseActivity)mContext).getPlayersQuery().orderByChild("isUserOnlineInt");
    }

    private void writeNewRequest(String askedUser) {
        DatabaseReference requestRef = onlinePlayersListener.getDatabaseReference().child("OUTCOME_REQUESTS").child(askedUser);
        // push().getKey() only generates a unique child key on the client; nothing is written at
        // this path by it.
        String requestId =requestRef.push().getKey();
        GameRequest gameRequest = new GameRequest(requestId, getUid(), false, Calendar.getInstance().getTimeInMillis());



        // The sender's name and avatar are copied from the host's current player, which must not
        // be null here.
        gameRequest.setAvatar(onlinePlayersListener.getCurrentPlayer().getAvatar());
        gameRequest.setName(onlinePlayersListener.getCurrentPlayer().getName());

        // The same request, under the same id, goes to the receiver's INCOME_REQUESTS and to the
        // sender's OUTCOME_REQUESTS; updateChildren applies both paths as one multi-path update.
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/" + "INCOME_REQUESTS" + "/" + askedUser + "/" + requestId, gameRequest);
        childUpdates.put("/" + "OUTCOME_REQUESTS" + "/" + getUid() + "/" + requestId, gameRequest);

        // The id is recorded before the database write finishes, whatever its outcome.
        requestedUserMap.put(askedUser, requestId);
        // Do a deep-path update
        onlinePlayersListener.getDatabaseReference().updateChildren(childUpdates);
    }

    public interface OnlinePlayersListener {
        Player getCurrentPlayer();
        DatabaseReference getDatabaseReference();
        void onProfileClicked(String askedUser);
        void onAskClicked(String askedUser);
    }

    public  Map<String, String> getRequestedUserMap(){
        return requestedUserMap;
    }






}
