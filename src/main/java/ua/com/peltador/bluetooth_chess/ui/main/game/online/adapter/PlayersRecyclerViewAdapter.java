/*
 * Shows a list of players in which one selected player gets its own layout, and reports each
 * selection to the hosting MessagesActivity. getItemViewType compares each player with
 * selectedPlayer using equals, and onCreateViewHolder inflates the selected or the default layout,
 * but wraps both in the same holder class. Tapping a row sets the selection, which calls
 * MessagesActivity.updateMessages, and then redraws every row so the view types are recomputed and
 * the highlight moves. The context must be a MessagesActivity, or selecting throws a
 * ClassCastException.
 */
package ua.com.peltador.bluetooth_chess.ui.main.game.online.adapter;

import android.content.Context;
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
import ua.com.peltador.bluetooth_chess.ui.main.game.online.MessagesActivity;

public class PlayersRecyclerViewAdapter extends RecyclerView.Adapter<PlayersRecyclerViewAdapter.DefaultAvatarViewHolder> {
    Context context;
    ArrayList<Player> playerArrayList;
    /**
     * null until the first selection, and while it is null every row uses the default layout.
     */
    Player selectedPlayer;

    private static final int VIEW_TYPE_SELECTED = 0;
    private static final int VIEW_TYPE_DEFAULT = 1;

    public Player getSelectedPlayer() {
        return selectedPlayer;
    }

    /**
     * Forwards the new selection to MessagesActivity at once but does not redraw the list. Callers
     * outside the row click must call notifyDataSetChanged themselves.
     */
    public void setSelectedPlayer(Player selectedPlayer) {
        this.selectedPlayer = selectedPlayer;
        ((MessagesActivity) context).updateMessages(selectedPlayer);
    }

    public PlayersRecyclerViewAdapter(Context context, ArrayList<Player> playerArrayList) {
        this.context = context;
        this.playerArrayList = playerArrayList;
    }

    @NonNull
    @Override
    public DefaultAvatarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Both layouts are bound through DefaultAvatarViewHolder, so every id it looks up must
        // exist in both layouts.
        switch (viewType) {
            case VIEW_TYPE_DEFAULT:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_avatar_default, parent, false);
                return new DefaultAvatarViewHolder(view);
            case VIEW_TYPE_SELECTED:
                View secondView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_avatar_selected, parent, false);
                return new DefaultAvatarViewHolder(secondView);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull DefaultAvatarViewHolder holder, int position) {
        final Player player = playerArrayList.get(position);
        holder.playerNameTextView.setText(player.getName());
        Picasso.with(context).load(player.getAvatar()).into(holder.avatarImageView);
        if (player.getOnline()) {
            holder.isOnlineImageView.setImageResource(R.color.onlineColor);
        } else {
            holder.isOnlineImageView.setImageResource(R.color.offlineColor);
        }

        // INVISIBLE hides the new-message badge but keeps its layout space, so rows stay the same
        // size whether the badge shows or not.
        holder.newMessageImageView.setVisibility(
                player.hasIncomeMessages()
                ? View.VISIBLE
                : View.INVISIBLE
        );

        // A null avatar falls back to the bundled drawable, so a recycled row never keeps another
        // player's picture.
        if(player.getAvatar() != null){
            Picasso.with(context).load(player.getAvatar()).into(holder.avatarImageView);
        } else {
            Picasso.with(context).load(R.drawable.ic_hat_in_circle).into(holder.avatarImageView);
        }

        holder.playerRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedPlayer(player);
                // Redrawing is needed because the view type depends on selectedPlayer. Without it,
                // the old row stays in the selected layout.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return playerArrayList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Relies on Player.equals. For example, with three players and the second one selected,
        // positions 0, 1 and 2 give types 1, 0 and 1.
        if (playerArrayList.get(position).equals(selectedPlayer)) {
            return VIEW_TYPE_SELECTED;
        }
        return VIEW_TYPE_DEFAULT;
    }

    public class DefaultAvatarViewHolder extends RecyclerView.ViewHolder {
        TextView playerNameTextView;
        CircleImageView avatarImageView;
        CircleImageView newMessageImageView;
        CircleImageView isOnlineImageView;
        View playerRootView;

        /**
         * Used for both view types. itemView and view are the same inflated root.
         */
        public DefaultAvatarViewHolder(View view) {
            super(view);
            playerRootView = itemView.findViewById(R.id.playerRootView);
            playerNameTextView = view.findViewById(R.id.playerNameTextView);
            isOnlineImageView = itemView.findViewById(R.id.onlineColorImageView);
            avatarImageView = itemView.findViewById(R.id.avatarImageView);
            newMessageImageView = itemView.findViewById(R.id.newMessageImageView);
        }
    }
}
