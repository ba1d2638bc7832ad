/*
 * Holds the views of one row in the online games list and fills them from a Chess.FirebaseChess
 * record. The constructor looks up the row's views once, and bindToGame, called for each row
 * shown, sets the game's uid and attaches the click handler.
 */
package ua.com.peltador.bluetooth_chess.ui.views.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ua.com.peltador.bluetooth_chess.R;
import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.Chess;

public class GameViewHolder extends RecyclerView.ViewHolder {

    public View listItemView;
    public TextView gameId;
    public TextView myGameTextView;
    public TextView whitePlayerId;
    public TextView blackPlayerId;

    public GameViewHolder(View itemView) {
        super(itemView);
        listItemView = itemView.findViewById(R.id.list_item_online_game);
        gameId = itemView.findViewById(R.id.gameIdTextView);
        myGameTextView = itemView.findViewById(R.id.myGameTextView);
    }

    public void bindToGame(Chess.FirebaseChess firebaseChess, View.OnClickListener listener) {
        gameId.setText(firebaseChess.uid);
        myGameTextView = itemView.findViewById(R.id.myGameTextView);
        // The listener goes on the inner list item view found by id, not on itemView itself.
        listItemView.setOnClickListener(listener);
    }

}
