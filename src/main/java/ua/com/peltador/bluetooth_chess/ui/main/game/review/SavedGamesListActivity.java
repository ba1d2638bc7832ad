/*
 * Lists games stored locally as SavedGame records and opens the chosen one in GameReviewActivity.
 * onCreate loads every record with listAll and shows them through SavedGamesAdapter, or shows the
 * empty image when there are none; it also loads a banner ad. The ad view is paused, resumed and
 * destroyed along with the activity. The activity is its own click listener, so a row tap comes
 * back to onSavedGameClick.
 */
package ua.com.peltador.bluetooth_chess.ui.main.game.review;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

import ua.com.peltador.bluetooth_chess.R;
import ua.com.peltador.bluetooth_chess.data.models.SavedGame;
import ua.com.peltador.bluetooth_chess.ui.main.game.base.BaseGameActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.base.BaseGameConfigurationActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.bluetooth.adapters.SavedGamesAdapter;

public class SavedGamesListActivity extends BaseGameConfigurationActivity implements SavedGamesAdapter.OnSavedGameClickListener {

    RecyclerView savedGamesRecyclerView;
    SavedGamesAdapter savedGamesAdapter;
    AdView mAdView;

    /**
     * Left empty; this screen opens games through onSavedGameClick instead.
     */
    @Override
    protected void launchGame() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_games);
        View emptyListView = findViewById(R.id.emptyListImage);
        setTitle(getString(R.string.saved_games));
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        savedGamesRecyclerView = findViewById(R.id.savedGamesList);
        savedGamesRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));


        List<SavedGame> savedGames = SavedGame.listAll(SavedGame.class);

        // The adapter is attached only when at least one game exists; with zero, the list gets no
        // adapter and the empty image becomes visible.
        if (savedGames.size() > 0) {
            savedGamesAdapter = new SavedGamesAdapter(this, savedGames, this);
            savedGamesRecyclerView.setAdapter(savedGamesAdapter);
            savedGamesAdapter.notifyDataSetChanged();
            emptyListView.setVisibility(View.INVISIBLE);
        } else {
            emptyListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from being shown.
        return false;
    }

    @Override
    public void onSavedGameClick(SavedGame savedGame) {
        // Passes the review mode, the record id, and local_player_color, which is true whenever
        // the inherited color field is anything other than 1.
        startActivity(new Intent(this, GameReviewActivity.class)
                .putExtra("game", BaseGameActivity.CHESS_REVIEW)
                .putExtra("game_id", savedGame.getId())
                .putExtra("local_player_color", color!=1));
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The ad is paused before super.onPause and resumed after super.onResume, so it runs only
        // while the activity is in the foreground.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }
}
