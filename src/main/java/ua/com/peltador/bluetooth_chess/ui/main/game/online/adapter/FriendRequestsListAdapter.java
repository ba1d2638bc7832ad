/*
 * Shows friend requests as a list, with every row using either the incoming or the outgoing
 * layout, chosen by the collection string given at construction. getItemViewType turns that string
 * into a view type, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder fills in the name, online dot and avatar and wires the row's listeners. Clicks
 * call back into the hosting context, which must be a BaseFirebaseActivity: they accept or cancel
 * the request, or open ProfileActivity with an "EXTRA_PROFILE_ID" extra. addFriendRequest and
 * removeFriendRequest change the list the caller passed in and redraw every row.
 */
package ua.com.peltador.bluetooth_chess.ui.main.game.online.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import ua.com.peltador.bluetooth_chess.R;
import ua.com.peltador.bluetooth_chess.data.models.FriendRequest;
import ua.com.peltador.bluetooth_chess.data.models.Player;
import ua.com.peltador.bluetooth_chess.ui.main.game.base.BaseFirebaseActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.ProfileActivity;

public class FriendRequestsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    /**
     * The list is kept by reference, so the caller and this adapter share the same entries, and
     * the add and remove methods change the caller's list too.
     */
    ArrayList<FriendRequest> friendRequestList;

    /**
     * View type codes that getItemViewType returns and onCreateViewHolder switches on.
     */
    private final int VIEW_TYPE_INCOME = 0;
    private final int VIEW_TYPE_OUTCOME = 1;

    /**
     * Compared against "FRIENDS_REQUESTS_INCOME" in getItemViewType. Any other value makes every
     * row an outgoing row, and null throws a NullPointerException there.
     */
    String collection;

    public FriendRequestsListAdapter(Context context, ArrayList<FriendRequest> friendRequestList, String collection) {
        this.context = context;
        this.friendRequestList = friendRequestList;
        this.collection = collection;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Any unknown view type falls back to the incoming layout. getItemViewType only returns 0
        // or 1, so the shown code never reaches the default branch.
        switch (viewType) {
            case VIEW_TYPE_INCOME:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_request_friend_income, parent, false);
                return new IncomeRequestsViewHolder(view);
            case VIEW_TYPE_OUTCOME:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_request_friend_outcome, parent, false);
                return new OutcomeRequestsViewHolder(view);
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_request_friend_income, parent, false);
                return new IncomeRequestsViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Branches on the holder's class, which onCreateViewHolder fixed from the view type. Any
        // holder that is not an incoming holder is cast to OutcomeRequestsViewHolder.
        if (holder instanceof IncomeRequestsViewHolder) {
            IncomeRequestsViewHolder incomeHolder = (IncomeRequestsViewHolder) holder;
            FriendRequest friendRequest = friendRequestList.get(position);
            final Player player = friendRequest.getPlayer();

            // When no Player is attached to the request, the request's creator string is shown
            // with the offline dot and the default avatar.
            if (player != null) {
                incomeHolder.creatorTextView.setText(player.getName());
                if (player.getOnline()) {
                    // A colour resource used as the image fills the circular dot with that colour,
                    // green or grey by the online flag.
                    incomeHolder.isOnlineImageView.setImageResource(R.color.onlineColor);
                } else {
                    incomeHolder.isOnlineImageView.setImageResource(R.color.offlineColor);
                }
                // A null avatar loads the bundled drawable, so a recycled holder never keeps the
                // previous row's picture.
                if (player.getAvatar() != null) {
                    Picasso.with(context).load(player.getAvatar()).into(incomeHolder.avatarImageView);
                } else {
                    Picasso.with(context).load(R.drawable.ic_hat_in_circle).into(incomeHolder.avatarImageView);
                }
            } else {
                incomeHolder.creatorTextView.setText(friendRequest.getCreator());
                incomeHolder.isOnlineImageView.setImageResource(R.color.offlineColor);
                Picasso.with(context).load(R.drawable.ic_hat_in_circle).into(incomeHolder.avatarImageView);
            }

            // Listeners are set again on every bind, so a recycled holder acts on the request at
            // its current position. The cast throws a ClassCastException at click time if the
            // context is not a BaseFirebaseActivity.
            incomeHolder.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseFirebaseActivity) context).acceptFriendRequest(friendRequest);
                }
            });
            incomeHolder.playerRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    // Uses the player's uid when a Player is attached, and otherwise the request's
                    // creator string.
                    intent.putExtra("EXTRA_PROFILE_ID", player != null ? player.getUid() : friendRequest.getCreator());
                    ((BaseFirebaseActivity) context).startActivity(intent);
                }
            });

        } else {
            OutcomeRequestsViewHolder outcomeHolder = (OutcomeRequestsViewHolder) holder;
            FriendRequest friendRequest = friendRequestList.get(position);
            final Player player = friendRequest.getPlayer();

            if (player != null) {
                outcomeHolder.receiverTextView.setText(player.getName());
                if (player.getOnline()) {
                    outcomeHolder.isOnlineImageView.setImageResource(R.color.onlineColor);
                } else {
                    outcomeHolder.isOnlineImageView.setImageResource(R.color.offlineColor);
                }
                if (player.getAvatar() != null) {
                    Picasso.with(context).load(player.getAvatar()).into(outcomeHolder.avatarImageView);
                } else {
                    Picasso.with(context).load(R.drawable.ic_hat_in_circle).into(outcomeHolder.avatarImageView);
                }
            } else {
                // Without a Player, the row falls back to the creator string, the offline dot and
                // the default avatar.
                outcomeHolder.receiverTextView.setText(friendRequest.getCreator());
                outcomeHolder.isOnlineImageView.setImageResource(R.color.offlineColor);
                Picasso.with(context).load(R.drawable.ic_hat_in_circle).into(outcomeHolder.avatarImageView);
            }

            outcomeHolder.deleteRequestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseFirebaseActivity) context).cancelFriendRequest(friendRequest);
                }
            });
            outcomeHolder.playerRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    // Without a Player, the profile id falls back to the request's receiver.
                    intent.putExtra("EXTRA_PROFILE_ID", player != null ? player.getUid() : friendRequest.getReceiver());
                    ((BaseFirebaseActivity) context).startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return friendRequestList.size();
    }

    /**
     * The click listeners read this field when they fire, so a new context also applies to rows
     * that are already bound.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void addFriendRequest(FriendRequest friendRequest) {
        // Duplicates are found with contains, that is with FriendRequest.equals, so that method
        // decides whether two request objects count as the same. A duplicate is ignored without a
        // redraw.
        if (!friendRequestList.contains(friendRequest)) {
            friendRequestList.add(friendRequest);
            notifyDataSetChanged();
        }
    }

    public void removeFriendRequest(FriendRequest friendRequest) {
        // remove takes out the first element that is equal. If none matches, the list stays the
        // same but the list is still redrawn.
        friendRequestList.remove(friendRequest);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The position is ignored, so every row in one adapter has the same view type.
        if (collection.equals("FRIENDS_REQUESTS_INCOME")) {
            return VIEW_TYPE_INCOME;
        }
        return VIEW_TYPE_OUTCOME;
    }

    public class OutcomeRequestsViewHolder extends RecyclerView.ViewHolder {
        TextView receiverTextView;
        Button deleteRequestButton;
        View playerRootView;
        CircleImageView isOnlineImageView;
        CircleImageView avatarImageView;

        public OutcomeRequestsViewHolder(@NonNull View itemView) {
            super(itemView);
            playerRootView = itemView.findViewById(R.id.playerRootView);
            deleteRequestButton = itemView.findViewById(R.id.deleteRequestButton);
            receiverTextView = itemView.findViewById(R.id.receiverTextView);
            avatarImageView = itemView.findViewById(R.id.avatarImageView);
            isOnlineImageView = itemView.findViewById(R.id.onlineColorImageView);
        }
    }

    public class IncomeRequestsViewHolder extends RecyclerView.ViewHolder {
        TextView creatorTextView;
        Button acceptButton;
        View playerRootView;
        CircleImageView isOnlineImageView;
        CircleImageView avatarImageView;

        public IncomeRequestsViewHolder(View view) {
            super(view);
            // itemView is the view passed to super, so lookups through itemView and through view
            // search the same tree.
            playerRootView = itemView.findViewById(R.id.playerRootView);
            acceptButton = view.findViewById(R.id.acceptFriendButton);
            creatorTextView = view.findViewById(R.id.creatorTextView);
            avatarImageView = itemView.findViewById(R.id.avatarImageView);
            isOnlineImageView = itemView.findViewById(R.id.onlineColorImageView);
        }
    }
}
