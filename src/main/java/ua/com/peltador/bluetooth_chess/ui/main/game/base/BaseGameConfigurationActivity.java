package ua.com.peltador.bluetooth_chess.ui.main.game.base;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import ua.com.peltador.bluetooth_chess.R;

/**
 * Set-up screen shared by the game launchers: the game type, and the colour that only non-local
 * games use. The accept button in the options menu starts the game.
 */
public abstract class BaseGameConfigurationActivity extends AppCompatActivity {

    // 0 random, 1 white, 2 black
    protected int color;
    // BaseGameActivity's CHESS_CLASSIC, CHESS_960 or CHESS_TEST
    protected int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_configuration);
        // A choice's position in its group is its code.
        ((RadioGroup) findViewById(R.id.typeGroup)).setOnCheckedChangeListener(
                (group, checkedId) -> type = group.indexOfChild(group.findViewById(checkedId)));
        ((RadioGroup) findViewById(R.id.colorGroup)).setOnCheckedChangeListener(
                (group, checkedId) -> color = group.indexOfChild(group.findViewById(checkedId)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_game_configuration, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.accept_button) {
            launchGame();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract void launchGame();
}
