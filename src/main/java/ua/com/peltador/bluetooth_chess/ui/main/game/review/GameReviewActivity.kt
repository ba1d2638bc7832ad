/*
 * Replays a saved game for viewing. Two local players share the board, and each saved move is
 * applied in order, alternating colours and starting with white. Figure choice, game start and
 * game over are all left empty, and the game type is null.
 */
package ua.com.peltador.bluetooth_chess.ui.main.game.review

import android.view.Menu

import ua.com.peltador.bluetooth_chess.data.models.GameType
import ua.com.peltador.bluetooth_chess.ui.main.game.base.BaseGameActivity
import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.Move
import ua.com.peltador.bluetooth_chess.ui.views.chess.players.LocalPlayer

class GameReviewActivity : BaseGameActivity() {

    override fun initPlayers() {
        this.whitePlayer = LocalPlayer(gameView)
        this.blackPlayer = LocalPlayer(gameView)
        onPlayersInitialized()
        // Replay the saved moves, alternating between white and black
        var isWhite = true
        // savedDesk must be set before this runs, or it throws. Moves at indexes 0, 2 and 4 go to
        // white, and moves at 1, 3 and 5 go to black.
        for (moveScope in savedDesk!!.moveScopes) {
            if (isWhite)
                whitePlayer!!.moveFigure(moveScope.move)
            else
                blackPlayer!!.moveFigure(moveScope.move)
            isWhite = !isWhite
        }
    }

    /**
     * Both savedGame and its localPlayerColor must be non-null, or this throws.
     */
    override fun getPlayerColor() = savedGame!!.localPlayerColor!!

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun getGameType(): GameType? = null

    /**
     * Left empty, so the moves offered for a chosen figure are ignored.
     */
    override fun onFigureChosen(moves: List<Move>) {
    }

    override fun onGameInitialized() {

    }

    override fun onGameOver(result: Int) {

    }
}
