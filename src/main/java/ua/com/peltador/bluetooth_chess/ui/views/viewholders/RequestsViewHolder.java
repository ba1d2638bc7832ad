/*
 * Holds the views of one row in the game requests list and fills them from a GameRequest. The
 * constructor caches the views and the Context used by Picasso. bindToPost shows the requester's
 * name, loads their avatar and wires the confirm button to the supplied listener.
 */
package ua.com.peltador.bluetooth_chess.ui.views.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import ua.com.peltador.bluetooth_chess.R;
import ua.com.peltador.bluetooth_chess.data.models.GameRequest;

public class RequestsViewHolder extends RecyclerView.ViewHolder {

    public CircleImageView isOnlineImageView;
    public TextView nameView;
    public TextView uidView;
    public Button confirm;
    public CircleImageView avatarImageView;
    private Context context;

    public RequestsViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        isOnlineImageView = itemView.findViewById(R.id.onlineColorImageView);
        nameView = itemView.findViewById(R.id.nameTextView);
        confirm = itemView.findViewById(R.id.confirmButton);
        avatarImageView = itemView.findViewById(R.id.avatarImageView);
    }

    public void bindToPost(GameRequest request, View.OnClickListener listener) {
        nameView.setText(request.getName());

        // With no avatar value, the bundled hat drawable is loaded into the same view, so a
        // recycled row never keeps another requester's picture.
        if (request.getAvatar() != null) {
            Picasso.with(context)
                    .load(request.getAvatar())
                    .into(avatarImageView);
        } else {
            Picasso.with(context)
                    .load(R.drawable.ic_hat_in_circle)
                    .into(avatarImageView);
        }
        // Only the confirm button gets the listener, and the row itself stays unclickable.
        confirm.setOnClickListener(listener);
    }

}
