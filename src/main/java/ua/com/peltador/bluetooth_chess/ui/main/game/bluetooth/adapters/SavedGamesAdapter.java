/*
 * Binds saved chess games to list rows and hands a tapped game to the listener. Each row shows the
 * winning colour, the move count, the start time, a won or lost status, the game length in minutes
 * and seconds, and the move notation. For online games the status comes from the local player's
 * colour and the winner code. For other game types it comes from the game's own wonGame result.
 */
package ua.com.peltador.bluetooth_chess.ui.main.game.bluetooth.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ua.com.peltador.bluetooth_chess.R;
import ua.com.peltador.bluetooth_chess.data.models.GameType;
import ua.com.peltador.bluetooth_chess.data.models.SavedGame;
import ua.com.peltador.bluetooth_chess.utils.DateTimeUtils;

public class SavedGamesAdapter extends RecyclerView.Adapter<SavedGamesAdapter.SavedGamesViewHolder> {

    public interface OnSavedGameClickListener {
        void onSavedGameClick(SavedGame game);
    }

    Context context;
    List<SavedGame> savedGameList;
    OnSavedGameClickListener onSavedGameClickListener;

    String[] firstStepArray = {"1"};
    String[] secondStepArray = {"2", "3", "4"};
    String[] thirdStepArray = {"5", "6", "7", "8", "9", "0"};

    public SavedGamesAdapter(Context context, List<SavedGame> savedGameList, OnSavedGameClickListener onSavedGameClickListener) {
        this.context = context;
        this.savedGameList = savedGameList;
        this.onSavedGameClickListener = onSavedGameClickListener;
    }

    @NonNull
    @Override
    public SavedGamesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game, parent, false);
        return new SavedGamesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SavedGamesViewHolder holder, int position) {
        SavedGame savedGame = savedGameList.get(position);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a null check, so the adapter needs a non-null
                // listener for rows to be tapped without error.
                onSavedGameClickListener.onSavedGameClick(savedGame);
            }
        });

        // Winner code 1 shows the black label and any other value shows white; equals is called on
        // the returned winner, so it must not be null here.
        if (savedGame.getWinner().equals(1)) {
            holder.winnerTextView.setText(R.string.color_black);
        } else {
            holder.winnerTextView.setText(R.string.color_white);
        }

        Integer movesCount = savedGame.getMovesCount();
        holder.movesCountTextView.setText(String.valueOf(movesCount));

        System.currentTimeMillis();
        holder.gameTimeStarted.setText(
                DateTimeUtils.getTimeInFormat(context, savedGame.getDateTimeStarted())
        );

        if(savedGame.getGameType().equals(GameType.ONLINE_GAME)) {
            // Colour true pairs with winner 1 and colour false with winner 0. For example, colour
            // false with winner 0 counts as a win, while colour true with winner 0 counts as a
            // loss. Any winner value other than 0 or 1 always shows lost.
            if((savedGame.getLocalPlayerColor() && savedGame.getWinner() == 1) ||
                    (savedGame.getLocalPlayerColor() == false && savedGame.getWinner() == 0)) {
                holder.gameStatus.setText(context.getString(R.string.you_won));
            } else {
                holder.gameStatus.setText(context.getString(R.string.you_lost));
            }
        } else {
            if(savedGame.wonGame()) {
                holder.gameStatus.setText(context.getString(R.string.you_won));
            } else {
                holder.gameStatus.setText(context.getString(R.string.you_lost));
            }
        }

        // The duration splits into whole minutes plus leftover seconds. For 125,000 ms, minutes is
        // 2 and minutesInMillis is 120,000, so the remaining 5,000 ms gives 5 seconds. Both
        // conversions truncate, so partial seconds are dropped.
        long overall = savedGame.getDateTimeFinished() - savedGame.getDateTimeStarted();
        long minutes = TimeUnit.MILLISECONDS.toMinutes(overall);
        holder.gameTimeSpentTextView.setText(String.valueOf(minutes));
        long minutesInMillis = TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(
                savedGame.getDateTimeFinished() - savedGame.getDateTimeStarted() - minutesInMillis
        );
        holder.gameTimeSpentSecondsTextView.setText(String.valueOf(seconds));

        holder.gameDescription.setText(savedGame.getMovesNotation());
    }

    @Override
    public int getItemCount() {
        return savedGameList.size();
    }

    public class SavedGamesViewHolder extends RecyclerView.ViewHolder {
        TextView winnerTextView;
        TextView movesCountTextView;
        TextView gameTimeSpentTextView;
        TextView gameTimeSpentSecondsTextView;
        TextView gameTimeStarted;
        TextView gameStatus;
        TextView gameDescription;
        TextView movesTextView;
        View rootView;

        /**
         * Each lookup expects item_game to contain that id; a missing id leaves the field null,
         * and binding then fails when it uses that field.
         */
        public SavedGamesViewHolder(@NonNull View itemView) {
            super(itemView);
            winnerTextView = itemView.findViewById(R.id.winnerTextView);
            movesCountTextView = itemView.findViewById(R.id.movesCountTextView);
            gameTimeSpentTextView = itemView.findViewById(R.id.gameTimeSpentTextView);
            gameTimeSpentSecondsTextView = itemView.findViewById(R.id.gameTimeSpentSecondsTextView);
            gameTimeStarted = itemView.findViewById(R.id.gameTimeStarted);
            gameStatus = itemView.findViewById(R.id.gameStatus);
            gameDescription = itemView.findViewById(R.id.gameDescriptionTextView);
            rootView = itemView.findViewById(R.id.rootView);
            movesTextView = itemView.findViewById(R.id.movesTextView);
        }
    }
}
