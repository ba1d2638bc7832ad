/*
 * Holds the views of one row in a players list and fills them from a Player model. The constructor
 * caches the row's views and keeps the Context that Picasso needs. bindToPost sets the name,
 * colors the online indicator and loads the avatar. It then attaches one click listener to both
 * the ask-to-play button and the card.
 */
package ua.com.peltador.bluetooth_chess.ui.views.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import ua.com.peltador.bluetooth_chess.R;
import ua.com.peltador.bluetooth_chess.data.models.Player;

public class PlayerViewHolder extends RecyclerView.ViewHolder {

    public CardView mPlayerRootView;
    public CircleImageView isOnlineImageView;
    public TextView nameView;
    public TextView uidView;
    public Button askToPlay;
    public CircleImageView avatarImageView;
    private Context context;

    public PlayerViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        mPlayerRootView = itemView.findViewById(R.id.playerRootView);
        isOnlineImageView = itemView.findViewById(R.id.onlineColorImageView);
        nameView = itemView.findViewById(R.id.nameTextView);
        askToPlay = itemView.findViewById(R.id.askToPlayButton);
        avatarImageView = itemView.findViewById(R.id.avatarImageView);
    }

    public void bindToPost(Player player, View.OnClickListener listener) {
        nameView.setText(player.getName());

        // Both branches set an image, so a recycled row never keeps the previous player's online
        // state.
        if(player.getOnline()) {
            isOnlineImageView.setImageResource(R.color.onlineColor);
        }else{
            isOnlineImageView.setImageResource(R.color.offlineColor);
        }

        // The hat drawable shows while the avatar loads and stays if loading fails.
        Picasso.with(context)
                .load(player.getAvatar())
                .placeholder(context.getResources().getDrawable(R.drawable.ic_hat_in_circle))
                .error(context.getResources().getDrawable(R.drawable.ic_hat_in_circle))
                .into(avatarImageView);
        askToPlay.setOnClickListener(listener);
        // The card shares the button's listener, so tapping anywhere on the row has the same
        // effect as the button.
        mPlayerRootView.setOnClickListener(listener);
    }

}
