/*
 * Shows every game stored under the database's "games" node in a live list and opens the online
 * chess screen when a row or the create button is tapped. During creation it first sets up
 * Facebook and starts a login asking only for the public profile. On success it requests the
 * user's data and loads the returned photo into the profile image, while a cancel or an error
 * closes the screen. Login results arrive through onActivityResult, which hands them to the
 * callback manager created before the login starts. The Firebase adapter built in onCreate only
 * follows the database between onStart and onStop.
 */
package ua.com.peltador.bluetooth_chess.ui.main.game.online.online_game;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Arrays;

import ua.com.peltador.bluetooth_chess.R;
import ua.com.peltador.bluetooth_chess.data.models.User;
import ua.com.peltador.bluetooth_chess.data.models.requests.UserRequest;
import ua.com.peltador.bluetooth_chess.ui.main.game.base.BaseGameActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.OnlineChessActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.callbacks.GetUserCallback;
import ua.com.peltador.bluetooth_chess.ui.views.chess.objects.chess.Chess;
import ua.com.peltador.bluetooth_chess.ui.views.viewholders.GameViewHolder;

public class DeprecatedOnlineGamesListActivity extends AppCompatActivity implements View.OnClickListener,
        GetUserCallback.IGetUserResponse {

    FloatingActionButton createGameButton;

    private DatabaseReference mDatabase;
    private LinearLayoutManager mManager;
    private CircleImageView mProfileImageView;

    /**
     * Keeps its rows in step with the games query, but only while listening, which onStart and
     * onStop switch on and off.
     */
    private FirebaseRecyclerAdapter<Chess.FirebaseChess, GameViewHolder> mAdapter;

    RecyclerView onlineGamesRecyclerView;

    /**
     * Created in facebookInit before the login is launched; onActivityResult depends on it already
     * existing.
     */
    CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deprecated_activity_online_list);

        // Runs before the views are looked up, so the login is launched while the list is still
        // being built; the profile photo shown later comes from its success callback.
        facebookInit();

        createGameButton = findViewById(R.id.createGameButton);
        createGameButton.setOnClickListener(this);

        mProfileImageView = findViewById(R.id.profileImageView);

        onlineGamesRecyclerView = findViewById(R.id.onlineGameListRecyclerView);
        // Tells RecyclerView that adapter changes never alter the list view's own size, so it can
        // skip remeasuring itself on each change.
        onlineGamesRecyclerView.setHasFixedSize(true);

        mDatabase = FirebaseDatabase.getInstance().getReference();

        mManager = new LinearLayoutManager(this);
        // Reversing the layout and stacking from the end together draw the query's last child at
        // the top of the screen, with the list anchored there.
        mManager.setReverseLayout(true);
        mManager.setStackFromEnd(true);

        onlineGamesRecyclerView.setLayoutManager(mManager);

        // The query is the bare games node, so rows come in the database's default key order with
        // no filter.
        Query postsQuery = getQuery(mDatabase);

        FirebaseRecyclerOptions<Chess.FirebaseChess> options =
                new FirebaseRecyclerOptions.Builder<Chess.FirebaseChess>()
                        .setQuery(postsQuery, Chess.FirebaseChess.class)
                        .build();

        mAdapter = new FirebaseRecyclerAdapter<Chess.FirebaseChess, GameViewHolder>(options) {
            @Override
            public GameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                return new GameViewHolder(inflater.inflate(R.layout.item_game_online, parent, false));
            }

            @Override
            protected void onBindViewHolder(final GameViewHolder holder,
                                            int position,
                                            final Chess.FirebaseChess model) {
                // getRef gives this row's database location; its key is what tells the chess
                // screen which game to open.
                final DatabaseReference gameRef = getRef(position);
                final String gameKey = gameRef.getKey();

                // A tap on the row starts the chess screen for this game as classic chess with
                // local player colour 1.
                holder.listItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent startOnlineGame = new Intent(DeprecatedOnlineGamesListActivity.this, OnlineChessActivity.class);
                        startOnlineGame.putExtra("EXTRA_GAME_KEY", gameKey)
                                .putExtra("game", BaseGameActivity.CHESS_CLASSIC)
                                .putExtra("local_player_color", 1);
                        startActivity(startOnlineGame);
                    }
                });
                // The listener handed to bindToGame repeats the row's launch, so any view the
                // holder wires to it opens the same game.
                holder.bindToGame(model, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent startOnlineGame = new Intent(DeprecatedOnlineGamesListActivity.this, OnlineChessActivity.class);
                        startOnlineGame.putExtra("EXTRA_GAME_KEY", gameKey)
                                .putExtra("game", BaseGameActivity.CHESS_CLASSIC)
                                .putExtra("local_player_color", 1);
                        startActivity(startOnlineGame);
                    }
                });
            }
        };
        onlineGamesRecyclerView.setAdapter(mAdapter);
    }

    private void facebookInit() {

        // The SDK is initialised and the app activated before the login manager is used below.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        callbackManager = CallbackManager.Factory.create();

        // The callback must be registered before the login starts so that the result forwarded
        // from onActivityResult reaches it.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // This activity is passed to GetUserCallback as the response receiver,
                        // which is how onCompleted later gets the user.
                        UserRequest.makeUserRequest(new GetUserCallback(DeprecatedOnlineGamesListActivity.this).getCallback());
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling the login closes the list screen; an error below does the
                        // same.
                        finish();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        finish();
                    }
                });


        AccessToken.getCurrentAccessToken();
        // Starts the login with only the public profile permission; its result comes back through
        // onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listening starts only while the activity is visible, and onStop below removes the
        // database listeners again.
        if (mAdapter != null) {
            mAdapter.startListening();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mAdapter != null) {
            mAdapter.stopListening();
        }
    }

    /**
     * Precondition: a Firebase user must be signed in, since getCurrentUser returns null when
     * nobody is.
     */
    public String getUid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * Returns every child of games unfiltered; onCreate builds the adapter's options from it.
     */
    public Query getQuery(DatabaseReference databaseReference) {
        return databaseReference.child("games");
    }

    @Override
    public void onClick(View v) {
        // A new game is opened without a game key, unlike a tapped row; both pass classic chess
        // and local player colour 1.
        if (v.getId() == R.id.createGameButton) {
            startActivity(new Intent(DeprecatedOnlineGamesListActivity.this, OnlineChessActivity.class)
                    .putExtra("game", BaseGameActivity.CHESS_CLASSIC)
                    .putExtra("local_player_color", 1));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the result to the Facebook callback manager so the login callbacks registered
        // in facebookInit are called.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCompleted(User model) {
        // Runs once the user request started after a successful login completes, loading the
        // user's photo URL into the round profile image.
        Picasso.with(this).load(model.getPhotoURL()).into(mProfileImageView);
    }

    @Override
    protected void onResume() {

        super.onResume();

    }
}
