/*
 * Shows the user's friends as a list with one row layout: each row shows the name, online dot and
 * avatar of a Player. Tapping a row opens ProfileActivity with that friend's uid. This cast
 * requires the context to be a BaseFirebaseActivity. The backing list changes through
 * setFriendList and addFriend, and only addFriend notifies the RecyclerView.
 */
package ua.com.peltador.bluetooth_chess.ui.main.game.online.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import ua.com.peltador.bluetooth_chess.R;
import ua.com.peltador.bluetooth_chess.data.models.Player;
import ua.com.peltador.bluetooth_chess.ui.main.game.base.BaseFirebaseActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.ProfileActivity;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.FriendsViewHolder> {
    private Context context;
    private ArrayList<Player> friendList;

    public FriendsAdapter(Context context, ArrayList<Player> friendList) {
        this.context = context;
        this.friendList = friendList;
    }

    /**
     * Swaps the list without notifying, so the caller must call notifyDataSetChanged afterwards,
     * or the RecyclerView keeps the old item count and rows.
     */
    public void setFriendList(ArrayList<Player> friendList) {
        this.friendList = friendList;
    }

    @NonNull
    @Override
    public FriendsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friend_list, parent, false);
        return new FriendsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FriendsViewHolder holder, int position) {
        // A null entry in the list throws a NullPointerException on the next line.
        final Player player = friendList.get(position);
        holder.friendNameTextView.setText(player.getName());
        Picasso.with(context).load(player.getAvatar()).into(holder.avatarImageView);
        if (player.getOnline()) {
            holder.isOnlineImageView.setImageResource(R.color.onlineColor);
        } else {
            holder.isOnlineImageView.setImageResource(R.color.offlineColor);
        }
        // A null avatar falls back to the bundled drawable, so a recycled row never shows another
        // friend's picture.
        if (player.getAvatar() != null) {
            Picasso.with(context).load(player.getAvatar()).into(holder.avatarImageView);
        } else {
            Picasso.with(context).load(R.drawable.ic_hat_in_circle).into(holder.avatarImageView);
        }
        // The listener captures this position's player, so it is replaced on every bind.
        holder.playerRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("EXTRA_PROFILE_ID", player.getUid());
                ((BaseFirebaseActivity)context).startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return friendList.size();
    }

    public void addFriend(Player player) {
        // No duplicate check: adding the same player twice shows two rows. The whole list is
        // redrawn.
        friendList.add(player);
        notifyDataSetChanged();
    }

    public class FriendsViewHolder extends RecyclerView.ViewHolder {
        TextView friendNameTextView;
        CircleImageView avatarImageView;
        CircleImageView isOnlineImageView;
        View playerRootView;

        public FriendsViewHolder(View view) {
            super(view);
            playerRootView = itemView.findViewById(R.id.playerRootView);
            friendNameTextView = view.findViewById(R.id.friendNameTextView);
            isOnlineImageView = itemView.findViewById(R.id.onlineColorImageView);
            avatarImageView = itemView.findViewById(R.id.avatarImageView);
        }
    }
}
