/*
 * Sets up a game for two people on one phone. Both sides are LocalPlayers on the same game view,
 * and because they are built synchronously, onPlayersInitialized runs inside initPlayers itself.
 */
package ua.com.peltador.bluetooth_chess.ui.main.game.local;

import ua.com.peltador.bluetooth_chess.data.models.GameType;
import ua.com.peltador.bluetooth_chess.ui.main.game.base.BaseGameActivity;
import ua.com.peltador.bluetooth_chess.ui.views.chess.players.LocalPlayer;

/**
 * Two people on one phone: both sides are played by taps on the same board.
 */
public class LocalGameActivity extends BaseGameActivity {

    @Override
    protected void initPlayers() {
        whitePlayer = new LocalPlayer(gameView);
        blackPlayer = new LocalPlayer(gameView);
        onPlayersInitialized();
    }

    @Override
    public boolean getPlayerColor() {
        // The colour comes from the intent. It is false when the extra is absent.
        return getIntent().getBooleanExtra("local_player_color", false);
    }

    @Override
    public GameType getGameType() {
        return GameType.LOCAL_GAME;
    }

    @Override
    public void onGameInitialized() {
    }
}
