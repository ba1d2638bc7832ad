/*
 * Shows incoming game requests in a list whose data lives in the hosting activity. The adapter
 * reads that list and the current player through IncomeRequestListener, and the fragment's context
 * is cast to it, so the host must implement the interface. The fragment keeps no request data of
 * its own: the host edits its list and then calls the notify methods here so the rows are redrawn.
 * The click listener given to each row flips the request's submitted flag and passes its database
 * reference under OUTCOME_REQUESTS, keyed by creator id and then request uid, to the host's
 * submitGame.
 */
package ua.com.peltador.bluetooth_chess.ui.main.game.online.online_game;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.List;

import ua.com.peltador.bluetooth_chess.R;
import ua.com.peltador.bluetooth_chess.data.models.GameRequest;
import ua.com.peltador.bluetooth_chess.data.models.Player;
import ua.com.peltador.bluetooth_chess.ui.views.viewholders.RequestsViewHolder;

public class IncomeRequestsFragment extends Fragment {
    private Context mContext;
    private LinearLayoutManager mManager;

    private RequestsAdapter requestsAdapter;

    private RecyclerView mRecyclerView;

    /**
     * Contract for the host; the adapter calls it on every bind and count, so its list must change
     * in step with the notify calls.
     */
    public interface IncomeRequestListener {
        List<GameRequest> getIncomeRequestsList();
        void submitGame(DatabaseReference requestRef);
        void startGameActivity(GameRequest request, Boolean wasSubmitted);
        Player getCurrentPlayer();
    }

    public IncomeRequestsFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // The container's context serves as the host, so the container must be non-null; it is
        // cast to IncomeRequestListener below.
        mContext = container.getContext();

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_requests, container, false);

        mRecyclerView = rootView.findViewById(R.id.requests_list);

        mManager = new LinearLayoutManager(getActivity());
        // Reversed and stacked from the end, so the last request in the host's list is drawn at
        // the top.
        mManager.setReverseLayout(true);
        mManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(mManager);

        // The cast ties the adapter to the host; a host not implementing the interface raises
        // ClassCastException here.
        requestsAdapter = new RequestsAdapter(mContext, (IncomeRequestListener) mContext);
        mRecyclerView.setAdapter(requestsAdapter);

        requestsAdapter.notifyDataSetChanged();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void notifyItemInserted(Integer position){
        // The null checks let the host call these before onCreateView has built the adapter, in
        // which case the call is ignored.
        if (requestsAdapter != null) {
            requestsAdapter.notifyItemInserted(position);
        }
    }

    public void notifyItemRemoved(GameRequest request) {
        if (requestsAdapter != null) {
            // The caller has already taken the request out of the list, so its old position is
            // unknown there: every row is bound again.
            requestsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The position must be the index the item had in the host's list before it was removed.
     */
    public void notifyItemRemoved(int position) {
        if (requestsAdapter != null) {
            requestsAdapter.notifyItemRemoved(position);
        }
    }

    /**
     * Clearing the recycled pool drops cached row views so none is reused with old contents before
     * every row is bound again.
     */
    public void clearRecycler() {
        if (mRecyclerView != null) { mRecyclerView.getRecycledViewPool().clear(); }
        if (requestsAdapter != null) {requestsAdapter.notifyDataSetChanged();}
    }

    /**
     * Static, so it holds no link to the fragment; its data and actions all come from the
     * listener.
     */
    private static class RequestsAdapter extends RecyclerView.Adapter<RequestsViewHolder> {
        private IncomeRequestListener mIncomeRequestListener;
        private Context mContext;

        public RequestsAdapter(Context context, IncomeRequestListener incomeRequestListener) {
            mContext = context;
            mIncomeRequestListener = incomeRequestListener;
        }

        @Override
        public RequestsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View requestView = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_request, parent, false);
            return new RequestsViewHolder(mContext, requestView);
        }

        @Override
        public void onBindViewHolder(RequestsViewHolder holder, int position) {
            // The position indexes the host's list directly, so that list's order is the display
            // order, flipped on screen by the layout manager.
            final GameRequest gameRequest = mIncomeRequestListener.getIncomeRequestsList().get(position);
            holder.bindToPost(gameRequest, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggle: a submitted request becomes unsubmitted and the reverse, before the
                    // reference is handed on.
                    gameRequest.setSubmitted(!gameRequest.getSubmitted());
                    // For example, creator id a and uid b give the path OUTCOME_REQUESTS/a/b.
                    DatabaseReference gameRequestRef = FirebaseDatabase.getInstance()
                            .getReference().child("OUTCOME_REQUESTS")
                            .child(gameRequest.getCreatorId())
                            .child(gameRequest.getUid());
                    setGameSubmitted(gameRequestRef);
                }
            });
        }

        private void setGameSubmitted(DatabaseReference requestRef) {
            mIncomeRequestListener.submitGame(requestRef);
        }

        @Override
        public int getItemCount() { return mIncomeRequestListener.getIncomeRequestsList().size(); }

    }

}
