/*
 * Runs a chess game against a remote opponent, with the game record and its moves kept in Firebase
 * Realtime Database. initPlayers either reserves a new game key on this device or joins the key
 * passed in the intent. It then listens to the game record, builds a remote player on that game's
 * moves node and a local player on the board, and assigns the colours. Game data is written to the
 * games path and this user's user-games path in a single updateChildren call. Local moves are
 * pushed to the moves node, and executed move ids are kept so hasMove can report them.
 */
package ua.com.peltador.bluetooth_chess.ui.main.game.online

import android.os.Build
import android.util.Log
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import ua.com.peltador.bluetooth_chess.R
import ua.com.peltador.bluetooth_chess.data.models.GameType
import ua.com.peltador.bluetooth_chess.ui.main.game.base.BaseGameActivity
import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.Chess
import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.Move
import ua.com.peltador.bluetooth_chess.ui.views.chess.players.LocalPlayerOnline
import ua.com.peltador.bluetooth_chess.ui.views.chess.players.RemotePlayerOnline

class OnlineChessActivity : BaseGameActivity(), FirebaseMoveListener, ValueEventListener {

    private lateinit var mGameReference: DatabaseReference
    /**
     * Filled by onMoveExecuted; hasMove searches this list linearly, so each check grows with the
     * number of moves played.
     */
    private val mMoveIds = ArrayList<String>()
    private val mMoves = ArrayList<Move>()
    private var mGameKey: String? = null
    private lateinit var mMovesReference: DatabaseReference
    var userUid: String? = null
    var secondUserUid: String? = null
    private lateinit var mDatabase: DatabaseReference
    /**
     * True when the intent's local_player_color is 2, which is also the default when the extra is
     * missing. In that case the local player takes black and the remote player white.
     */
    private var playerColor: Boolean = false

    override fun getPlayerColor(): Boolean {
        return playerColor
    }

    override fun initPlayers() {
        mDatabase = FirebaseDatabase.getInstance().reference
        // A null key means this device creates the game; any other value joins the game stored
        // under that key.
        mGameKey = intent.getStringExtra(EXTRA_GAME_KEY)
        val localPlayerColor = intent.getIntExtra("local_player_color", 2)
        if (mGameKey == null) {
            mGameKey = writeNewGame()
            playerColor = localPlayerColor == 2
            userUid = uid
        } else {
            // When joining an existing game, this user is stored as the second user. The creator's
            // uid is read from the game's record first, so that the record keeps it.
            secondUserUid = uid
            playerColor = localPlayerColor == 2
            // One-time read. Its callback runs after initPlayers has returned, and if the read is
            // cancelled, updateGame is never called from here.
            mDatabase.child(TABLE_GAMES).child(mGameKey!!).child("userUid")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        userUid = dataSnapshot.getValue(String::class.java)
                        updateGame(userUid, secondUserUid)
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                    }
                })
        }
        // This listener copies both uids from the stored record on every change, until onStop
        // removes it.
        mGameReference = FirebaseDatabase.getInstance().reference.child(TABLE_GAMES).child(mGameKey!!)
        mGameReference.addValueEventListener(this)
        mMovesReference = FirebaseDatabase.getInstance().reference.child("moves").child(mGameKey!!)
        val remotePlayer = RemotePlayerOnline(mMovesReference, mGameKey!!, this)
        val localPlayer = LocalPlayerOnline(gameView, this)
        // For example, with playerColor true, whitePlayer is the remote player and blackPlayer is
        // the local one.
        this.whitePlayer = if (playerColor) remotePlayer else localPlayer
        this.blackPlayer = if (playerColor) localPlayer else remotePlayer
        onPlayersInitialized()
    }

    override fun onStop() {
        super.onStop()
        mGameReference.removeEventListener(this)
    }

    override fun onGameInitialized() {
        game!!.uid = mGameKey
        // Only the creator writes the game here. A joining device writes it in updateGame, once the
        // creator's uid has been read.
        if (userUid == null) return
        // This device's uid is written as the first user and the second user is left null.
        val chess = game!!.toMap(mGameKey, uid, null)
        val map = HashMap<String, Chess.FirebaseChess>()
        map["/games/$mGameKey"] = chess
        map["/user-games/$uid/$mGameKey"] = chess
        // Both paths are written in one multi-path update, so the two copies are sent together.
        mDatabase.updateChildren(map as Map<String, Any>)
    }

    fun updateGame(user1: String?, user2: String?) {
        val chess: Chess.FirebaseChess =
            if (game == null) Chess.FirebaseChess() else game!!.toMap(mGameKey, user1, user2)
        val map = HashMap<String, Chess.FirebaseChess>()
        map["/games/" + mGameKey] = chess
        // The user-games entry uses this device's uid, so a joining device stores the game under
        // its own user.
        map["/user-games/$uid/$mGameKey"] = chess
        mDatabase.updateChildren(map as Map<String, Any>)
    }

    override fun getGameType() = GameType.ONLINE_GAME

    fun postMoveToFirebase(move: Move) {
        // The user node is read only to trigger the push; if the read is cancelled, the move is
        // never posted.
        FirebaseDatabase.getInstance().reference.child("users")
            .child(uid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // push() gives each move a unique key that sorts by creation time under this
                    // game's moves node.
                    mMovesReference.push().setValue(move.serialize())
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
    }

    override fun postMove(move: Move) = postMoveToFirebase(move)

    override fun onMoveExecuted(moveId: String) {
        mMoveIds.add(moveId)
    }

    override fun hasMove(moveId: String) = mMoveIds.contains(moveId)

    private fun writeNewGame(): String? {
        // Generates a new key locally without writing anything under it.
        return mDatabase.child("games").push().key
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // If the record is absent, the method returns early and the uids keep their previous
        // values.
        val chess = dataSnapshot.getValue(Chess.FirebaseChess::class.java) ?: return
        userUid = chess.userUid
        secondUserUid = chess.secondUserUid
    }

    override fun onCancelled(databaseError: DatabaseError) {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Closes the activity when it comes back to the foreground after the game has ended.
        if (gameFinished) finish()
    }

    override fun onBackPressed() {
        if (gameFinished) {
            super.onBackPressed()
            return
        }
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Are you sure you want to exit?")
            .setCancelable(false)
            .setPositiveButton("Yes"
            ) { _, _ -> onGameOver(if (playerColor) 0 else 1) }
            .setNegativeButton("No"
            ) { dialog, _ -> dialog.cancel() }
        val alert = builder.create()
        alert.show()
    }

    override fun onGameOver(result: Int) {
        saveGame(result)
        // 1 counts as a win when playerColor is true and 0 when it is false; 2 is a draw. Any other
        // value shows the lost text.
        val gameOverMessage = if (result == 2 || playerColor && result == 1 || !playerColor && result == 0)
            getString(R.string.game_over)
                .plus(if (result == 2) "draw" else "You ".plus(getString(R.string.won)))
        else getString(R.string.game_over).plus("You lost")
        gameOverText!!.text = gameOverMessage
        Log.d(javaClass.name, gameOverMessage)
        val builder: AlertDialog.Builder
        // On API 21 and above the dialog uses the Material alert theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
        } else {
            builder = AlertDialog.Builder(this)
        }
        // No dialog is shown while the activity is finishing.
        if(!isFinishing) {
            builder.setTitle(null)
                .setMessage(gameOverMessage)
                .setPositiveButton(android.R.string.ok
                ) { _, _ -> showInterstitial() }
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
        }
    }

    companion object {

        const val EXTRA_GAME_KEY = "EXTRA_GAME_KEY"

        private val TABLE_GAMES = "games"
    }
}
