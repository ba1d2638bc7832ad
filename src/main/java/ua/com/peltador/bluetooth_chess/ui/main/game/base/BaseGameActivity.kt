/*
 * Runs a chess game screen shared by concrete game activities: it builds a Desk from the intent's
 * game type, wires undo/redo buttons and a tappable move log, and hands play to a Chess game once
 * a subclass has set up the players. Subclasses must call initPlayers and then
 * onPlayersInitialized or onSavedGamePlayersInitialized, which replay the desk's history into the
 * log before the game listener is attached. Game callbacks (onFigureChosen, onMoveExecuted,
 * onGameOver) update the board view, the log and a per-turn countdown. When the game ends, it is
 * saved, a dialog is shown and an interstitial ad may be shown before the activity closes.
 */
package ua.com.peltador.bluetooth_chess.ui.main.game.base

import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayout
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.util.Calendar

import ua.com.peltador.bluetooth_chess.R
import ua.com.peltador.bluetooth_chess.data.models.GameType
import ua.com.peltador.bluetooth_chess.data.models.SavedGame
import ua.com.peltador.bluetooth_chess.ui.views.GameView
import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.Chess
import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.Desk
import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.Game
import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.Move
import ua.com.peltador.bluetooth_chess.ui.views.chess.players.Player

abstract class BaseGameActivity : BaseFirebaseActivity(), Game.GameListener {

    @JvmField
    protected var whitePlayer: Player? = null

    @JvmField
    protected var blackPlayer: Player? = null

    @JvmField
    protected var desk: Desk? = null

    /**
     * Set only in review mode, from the stored record whose id comes in the GAME_ID extra.
     */
    protected var savedGame: SavedGame? = null

    @JvmField
    protected var game: Game? = null

    lateinit var gameView: GameView

    @JvmField
    protected var gameOverText: TextView? = null

    protected var moveLogView: FlexboxLayout? = null

    protected var redoAllMovesButton: ImageButton? = null

    protected var undoAllMovesButton: ImageButton? = null

    protected var redoMoveButton: ImageButton? = null

    protected var undoMoveButton: ImageButton? = null

    private var redoMoveDrawable: Drawable? = null
    private var undoMoveDrawable: Drawable? = null
    private var redoMoveDisabledDrawable: Drawable? = null
    private var undoMoveDisabledDrawable: Drawable? = null
    private var redoAllMovesDrawable: Drawable? = null
    private var undoAllMovesDrawable: Drawable? = null
    private var redoAllMovesDisabledDrawable: Drawable? = null
    private var undoAllMovesDisabledDrawable: Drawable? = null
    /**
     * The move log line currently drawn with the rounded highlight, so the next refresh can clear
     * it.
     */
    private var selected: TextView? = null
    protected var moveLogTextViewOnClickListener = MoveLogTextViewOnClickListener()
    @JvmField
    protected var gameFinished: Boolean = false
    /**
     * True while the local side is to move; it starts as the negation of getPlayerColor and flips
     * on each executed move, which decides what the timer shows and who loses on timeout.
     */
    var myMove = false
    @JvmField
    var savedDesk: Desk? = null

    var opponentTextView: TextView? = null
    var timeTextView: TextView? = null
    var timeCardView: CardView? = null
    var timer: CountDownTimer? = null

    /**
     * Wall-clock start in milliseconds, written into the saved game as its start time.
     */
    protected var dateTimeStarted: Long? = null

    /**
     * Non-null only between a successful load and the moment the ad is shown, so it can be shown
     * at most once.
     */
    private var mInterstitialAd: InterstitialAd? = null

    var mAdView: AdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        dateTimeStarted = Calendar.getInstance().timeInMillis

        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        mFirebaseAnalytics.setCurrentScreen(this, this.javaClass.name, null)

        MobileAds.initialize(this)
        // One request object serves both the interstitial load and the banner below.
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(this, getString(R.string.ad_unit_id), adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(TAG, adError.message)
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.d(TAG, "Ad was loaded.")
                    mInterstitialAd = interstitialAd
                    // The callbacks go on the loaded ad, which exists only from here on.
                    interstitialAd.fullScreenContentCallback =
                        object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                Log.d(TAG, "Ad was dismissed.")
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                // Called when ad fails to show.
                                Log.d(TAG, "Ad failed to show.")
                            }

                            override fun onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                Log.d(TAG, "Ad showed fullscreen content.")
                                mInterstitialAd = null
                            }
                        }
                }
            })

        // A missing GAME extra gives -1, which matches no case in the when below and leaves desk
        // unset.
        val gameType = intent.getIntExtra(GAME, -1)
        val seed = intent.getLongExtra(SEED, 1)
        val gameId = intent.getLongExtra(GAME_ID, 1)


        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.activity_chess_view)

        timeTextView = findViewById(R.id.timeTextView)
        opponentTextView = findViewById(R.id.opponentTextView)
        timeCardView = findViewById(R.id.timeCardView)

        mAdView = findViewById<AdView>(R.id.adView)
        mAdView!!.loadAd(adRequest)

        undoAllMovesButton =
            findViewById<ImageButton>(R.id.undo_all_moves_button)
        redoAllMovesButton =
            findViewById<ImageButton>(R.id.redo_all_moves_button)
        undoMoveButton =
            findViewById<ImageButton>(R.id.undo_move_button)
        redoMoveButton =
            findViewById<ImageButton>(R.id.redo_move_button)

        redoMoveDrawable = this.resources.getDrawable(R.drawable.ic_redo_move)
        undoMoveDrawable = this.resources.getDrawable(R.drawable.ic_undo_move)
        redoMoveDisabledDrawable =
            this.resources.getDrawable(R.drawable.ic_redo_move_disabled)
        undoMoveDisabledDrawable =
            this.resources.getDrawable(R.drawable.ic_undo_move_disabled)
        redoAllMovesDrawable = this.resources.getDrawable(R.drawable.ic_redo_all_moves)
        undoAllMovesDrawable = this.resources.getDrawable(R.drawable.ic_undo_all_moves)
        redoAllMovesDisabledDrawable =
            this.resources.getDrawable(R.drawable.ic_redo_all_moves_disabled)
        undoAllMovesDisabledDrawable =
            this.resources.getDrawable(R.drawable.ic_undo_all_moves_disabled)

        gameView = findViewById<GameView>(R.id.chess)

        gameOverText =
            findViewById<TextView>(R.id.game_over_text)
        moveLogView = findViewById<FlexboxLayout>(R.id.move_log_view)
        // Log entries flow left to right and wrap, so the children's order matches the move order.
        moveLogView!!.flexDirection = FlexDirection.ROW

        when (gameType) {
            CHESS_CLASSIC -> desk = Desk.getClassicStartPosition()
            CHESS_960 -> desk = Desk.getRandomFisherStartPosition(seed)
            CHESS_TEST -> desk = Desk.getTestPosition()
            CHESS_REVIEW -> {
                savedGame = SavedGame.findById(SavedGame::class.java, gameId)
                // The saved moves are kept apart in savedDesk. Play starts from the saved game's
                // own start position (its d), with no moves.
                savedDesk = Gson().fromJson(savedGame!!.serializableDesk, Desk::class.java)
                desk = Gson().fromJson(savedGame!!.serializableDesk, Desk::class.java)
                desk!!.moveScopes.clear()
            }
            else -> {
            }
        }

        undoAllMovesButton!!.setOnClickListener {
            desk!!.undoAllMoves()
            updateViewsState()
        }

        redoAllMovesButton!!.setOnClickListener {
            desk!!.redoAllMoves()
            updateViewsState()
        }

        undoMoveButton!!.setOnClickListener {
            desk!!.undoMove()
            updateViewsState()
        }

        redoMoveButton!!.setOnClickListener {
            desk!!.redoMove()
            updateViewsState()
        }

        // Subclasses set up whitePlayer and blackPlayer here; myMove is derived only after that,
        // from their reported color.
        initPlayers()

        myMove = !getPlayerColor()
        startTimer()
    }

    abstract fun getGameType(): GameType?
    protected abstract fun initPlayers()
    abstract fun getPlayerColor(): Boolean
    abstract fun onGameInitialized()

    /**
     * A second call cancels the running countdown and starts it again, so each turn gets a fresh
     * 60 seconds ticking every second; the first call creates it.
     */
    fun startTimer() {
        if (timer != null) {
            timer?.cancel()
        } else {
            timer = object : CountDownTimer(60000, 1000) {

                override fun onTick(millisUntilFinished: Long) {
                    if (myMove){
                        // Whole seconds left, e.g. 59999 ms shows as 59.
                        timeTextView!!.text = "${millisUntilFinished / 1000}"
                        opponentTextView!!.text = "Your move"
                        opponentTextView!!.setTextColor(ContextCompat.getColor(this@BaseGameActivity, R.color.colorPrimary))
                        timeCardView!!.setCardBackgroundColor(ContextCompat.getColor(this@BaseGameActivity, R.color.colorPrimary))
                    } else {
                        timeTextView!!.text = "${millisUntilFinished / 1000}"
                        opponentTextView!!.text = "Opponent move"
                        opponentTextView!!.setTextColor(ContextCompat.getColor(this@BaseGameActivity, R.color.greyDark))
                        timeCardView!!.setCardBackgroundColor(ContextCompat.getColor(this@BaseGameActivity, R.color.greyDark))
                    }

                }
                // Whoever is on move when time runs out loses. For example, if it is the local
                // move and getPlayerColor is false, the result is 1, which onGameOver names as the
                // color for true. The post to the main thread and the isFinishing check keep the
                // game-over dialog off a closing activity.
                override fun onFinish() {
                    if (myMove) {
                        val mainThreadHandler = Handler(Looper.getMainLooper())
                        mainThreadHandler.post {
                            if (!isFinishing) {
                                onGameOver(if (!getPlayerColor()) 1 else 0)
                            }
                        }
                    }else {
                        val mainThreadHandler = Handler(Looper.getMainLooper())
                        mainThreadHandler.post {
                            if (!isFinishing) {
                                onGameOver(if (getPlayerColor()) 1 else 0)
                            }
                        }
                    }
                }
            }
        }

        timer?.start()
    }

    /**
     * Highlights the log line at the desk's current index, then syncs both button pairs and asks
     * the board view to redraw. Nothing changes while the log is empty.
     */
    fun updateViewsState() {
        // Refreshes once the log has entries. At the start (currentIndex -1) no log line is marked.
        val hasLogEntries =
            moveLogView != null && moveLogView!!.childCount > 0

        if (hasLogEntries) {
            val moveLogLine = moveLogView?.getChildAt(desk?.currentIndex ?: 0)
            resetSelectedTextView(moveLogLine as TextView?)

            setUndoEnabled(desk!!.hasUndoMoves())
            setRedoEnabled(desk!!.hasRedoMoves())
            gameView.deskStateChanged()
        }
    }

    /**
     * Clickability and icon change together, so a disabled pair both ignores taps and shows the
     * disabled artwork.
     */
    fun setUndoEnabled(enabled: Boolean) {
        undoAllMovesButton!!.isClickable = enabled
        undoAllMovesButton!!.setImageDrawable(if (enabled) undoAllMovesDrawable else undoAllMovesDisabledDrawable)
        undoMoveButton!!.isClickable = enabled
        undoMoveButton!!.setImageDrawable(if (enabled) undoMoveDrawable else undoMoveDisabledDrawable)
    }

    fun setRedoEnabled(enabled: Boolean) {
        redoAllMovesButton!!.isClickable = enabled
        redoAllMovesButton!!.setImageDrawable(if (enabled) redoAllMovesDrawable else redoAllMovesDisabledDrawable)
        redoMoveButton!!.isClickable = enabled
        redoMoveButton!!.setImageDrawable(if (enabled) redoMoveDrawable else redoMoveDisabledDrawable)
    }

    /**
     * Hands the legal moves of the picked piece to the view as markers and forces a redraw.
     */
    override fun onFigureChosen(moves: List<Move>) {
        gameView.markerMoves = moves
        gameView.invalidate()
    }

    /**
     * The log line is added before the refresh so that the child at currentIndex exists and gets
     * highlighted. The clock is then restarted for the side that now moves.
     */
    override fun onMoveExecuted(move: Move) {
        addMoveLogTextView(desk!!.currentIndex)
        updateViewsState()
        gameView.showMove(move)

        myMove = !myMove

        startTimer()

    }

    fun isMyMove(): Boolean {
        // The side that moves first is the local one when the player color is false
        val movesFirst = !getPlayerColor()
        // Even move counts mean the first mover is on turn: with getPlayerColor false and
        // moveCount 0 this returns true, with moveCount 1 it returns false.
        return if (desk!!.moveCount % 2 == 0) movesFirst else !movesFirst
    }

    /**
     * Clears the old highlight before setting the new one; passing null only clears it and forgets
     * the selection.
     */
    protected fun resetSelectedTextView(moveLogLine: TextView?) {
        if (selected != null) {
            selected!!.setBackgroundDrawable(null)
        }
        if (moveLogLine != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            moveLogLine.background =
                resources.getDrawable(R.drawable.rounded_corners)
        }
        selected = moveLogLine
    }

    /**
     * Only even indices get a move number: index 0 gives "1. e4", index 1 gives just the notation,
     * and index 4 gives "3. ".
     */
    protected fun addMoveLogTextView(moveIndex: Int) {
        val moveNotationLog =
            layoutInflater.inflate(R.layout.move_notation, null) as TextView
        var prefix = ""
        if (moveIndex % 2 == 0) {
            prefix = ((moveIndex / 2 + 1).toString() + ". ")
        }
        moveNotationLog.text = prefix + desk!!.lastMoveNotation
        moveNotationLog.setOnClickListener(moveLogTextViewOnClickListener)
        moveLogView!!.addView(moveNotationLog)
    }

    /**
     * Rewinds the desk and steps forward through every stored move, adding one log line per move,
     * so the log ends with one child per move and currentIndex on the last one. Only then is the
     * Chess game built and the listener attached, and the activity and view switch to the game's
     * own desk so later moves act on one shared object.
     */
    protected fun onPlayersInitialized() {
        desk!!.undoAllMoves()
        while (desk!!.hasRedoMoves()) {
            desk!!.redoMove()
            addMoveLogTextView(desk!!.currentIndex)
        }
        updateViewsState()
        game = Chess(desk, whitePlayer, blackPlayer)
        onGameInitialized()
        (game as Chess).setGameListener(this)
        desk = game!!.desk
        gameView.desk = desk
    }

    /**
     * Same replay as onPlayersInitialized, but the desk's iterator is refreshed first, and Chess
     * also gets the desk's d and its move scopes. onGameInitialized is not called on this path.
     */
    protected fun onSavedGamePlayersInitialized() {
        desk!!.updateIterator()
        desk!!.undoAllMoves()
        while (desk!!.hasRedoMoves()) {
            desk!!.redoMove()
            addMoveLogTextView(desk!!.currentIndex)
        }

        updateViewsState()

        game = Chess(
            desk!!,
            whitePlayer,
            blackPlayer,
            desk!!.d,
            desk!!.moveScopes
        )
        (game as Chess).setGameListener(this)
        desk = game!!.desk
        gameView.desk = desk
    }

    /** Saves the finished game and stops the clock. */
    protected fun saveGame(result: Int) {
        val savedGame = SavedGame()
        // Only fields marked with Gson's Expose annotation are written to the stored JSON.
        val gson: Gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
        savedGame.serializableDesk = gson.toJson(game!!.desk)
        savedGame.movesCount = game!!.desk.moveScopes.size
        savedGame.movesNotation = ""
        // Each notation gets a leading space, e.g. moves e4 and e5 give " e4 e5". With no moves
        // the text stays empty and movesCount is 0.
        for (moveScope in game!!.desk.moveScopes) {
            savedGame.movesNotation =
                savedGame.movesNotation + " " + moveScope.move.moveNotation
        }
        savedGame.dateTimeStarted = dateTimeStarted
        savedGame.dateTimeFinished = Calendar.getInstance().timeInMillis
        savedGame.winner = result
        savedGame.gameType = getGameType()
        savedGame.localPlayerColor = getPlayerColor()
        savedGame.save()

        // The game is marked finished and the countdown stops, so a pending timeout cannot end it
        // a second time.
        gameFinished = true
        // The clock stops with the game.
        timer?.cancel()
    }

    /**
     * The game is saved before anything is shown. A result of 2 reads as a draw, and any other
     * value names the color for result == 1 as the winner. Because the dialog can't be cancelled,
     * its OK button is the only way on, and it leads to the ad and then to closing the activity.
     */
    override fun onGameOver(result: Int) {
        saveGame(result)
        val gameOverMessage =
            (getString(R.string.game_over) + if (result == 2) "draw" else Game.getColorName(
                result == 1
            ) + getString(R.string.wins))

        gameOverText!!.text = gameOverMessage
        Log.d(TAG, gameOverMessage)

        // show dialog
        val builder: AlertDialog.Builder
        builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlertDialog.Builder(
                this,
                android.R.style.Theme_Material_Dialog_Alert
            )
        } else {
            AlertDialog.Builder(this)
        }
        builder.setTitle(null).setMessage(gameOverMessage)
            .setPositiveButton(
                android.R.string.ok
            ) { dialog, which ->
                showInterstitial()
            }
            .setCancelable(false)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

    protected fun showInterstitial() {
        // Show the ad if it's ready, otherwise just close the activity.
        if (mInterstitialAd != null) {
            // Showing clears mInterstitialAd through onAdShowedFullScreenContent, so a later call
            // goes straight to finish. The activity finishes 60 ms after the ad is asked to show.
            mInterstitialAd?.show(this)
            Handler().postDelayed({
                finish()
            }, 60)

        } else {
            Log.d(
                "TAG",
                "The interstitial ad wasn't ready yet."
            )
            finish()
        }
    }

    /**
     * A log line's position among moveLogView's children is its move index, because lines are
     * added one per move in order. Tapping a line jumps the desk there and refreshes the highlight
     * and buttons.
     */
    protected inner class MoveLogTextViewOnClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val moveIndex = moveLogView!!.indexOfChild(v)
            desk!!.gotoMove(moveIndex)
            updateViewsState()
        }
    }

    override fun onDestroy() {
        // The banner and the move clock are released before the activity is torn down.
        mAdView?.destroy()
        timer?.cancel()
        super.onDestroy()
    }

    /**
     * The banner is paused before the activity pauses and resumed only after it has resumed.
     */
    override fun onPause() {
        mAdView?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        mAdView?.resume()
    }

    companion object {
        const val GAME = "game"
        const val GAME_ID = "game_id"
        const val SEED = "seed"
        const val ALREADY_EXIST = -1
        private const val TAG = "GameActivity"
        const val ARG_SAVED_GAME = "ARG_SAVED_GAME"
        const val CHESS_CLASSIC = 0
        const val CHESS_960 = 1
        const val CHESS_TEST = 2
        const val CHESS_REVIEW = 3

        /**
         * Runs once, when the companion is first initialized, so compat vector drawables are
         * enabled before any instance loads resources.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
