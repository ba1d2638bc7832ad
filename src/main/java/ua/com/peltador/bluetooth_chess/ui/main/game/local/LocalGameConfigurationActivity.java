/*
 * Starts a local game at once instead of showing configuration: it hides the non-local options,
 * launches LocalGameActivity with a random seed, the game type and the local player's colour, then
 * closes itself.
 */
package ua.com.peltador.bluetooth_chess.ui.main.game.local;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.Random;

import ua.com.peltador.bluetooth_chess.R;
import ua.com.peltador.bluetooth_chess.ui.main.game.base.BaseGameConfigurationActivity;

public class LocalGameConfigurationActivity extends BaseGameConfigurationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.non_local).setVisibility(View.INVISIBLE);
        launchGame();
        finish();
    }

    @Override
    protected void launchGame() {
        Random random = new Random();

        // A color of 1 gives local_player_color false, and any other value gives true.
        startActivity(new Intent(this, LocalGameActivity.class)
                .putExtra("seed", random.nextLong())
                .putExtra("game", type)
                .putExtra("local_player_color", color != 1));

        finish();
    }
}
