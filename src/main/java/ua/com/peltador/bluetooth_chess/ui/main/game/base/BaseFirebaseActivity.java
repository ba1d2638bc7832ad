/*
 * Base activity for signed-in screens, built on the Firebase database, Remote Config and Google
 * sign-in. onCreate sends anyone without a user to SignInActivity. Otherwise it sets the database
 * root and starts a Remote Config version check, which can show an update dialog. It also reads
 * the player's own online node, and only a named profile there enables presence tracking. onResume
 * adds a single .info/connected listener that writes connection, online-flag and last-online data
 * whenever the client connects. The remaining methods build database paths, write friend requests
 * and player records as multi-path updates, and send push messages through Retrofit.
 */
package ua.com.peltador.bluetooth_chess.ui.main.game.base;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ua.com.peltador.bluetooth_chess.data.models.FcmData;
import ua.com.peltador.bluetooth_chess.data.models.FcmNotificationResponse;
import ua.com.peltador.bluetooth_chess.data.models.FriendRequest;
import ua.com.peltador.bluetooth_chess.data.models.FriendRequestStatus;
import ua.com.peltador.bluetooth_chess.data.models.Player;
import ua.com.peltador.bluetooth_chess.services.PostMessageService;
import ua.com.peltador.bluetooth_chess.ui.auth.SignInActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.MessagesActivity;
import ua.com.peltador.bluetooth_chess.ui.main.game.online.ProfileActivity;
import ua.com.peltador.bluetooth_chess.utils.Constants;

public abstract class BaseFirebaseActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
    protected FirebaseUser mFirebaseUser;
    protected FirebaseAuth mFirebaseAuth;
    protected GoogleApiClient mGoogleApiClient;
    protected String accessToken;
    /**
     * Database root. It is set only after a signed-in user is found, so every helper that builds a
     * path from it depends on onCreate getting past the sign-in check.
     */
    protected DatabaseReference globalDatabaseReference;
    // Firebase instance variables
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Presence targets under the player's own online node. All three stay null until the profile
     * read in onCreate finds a named player, and the connection listener skips any of them that
     * are null.
     */
    private DatabaseReference lastOnlineRef;
    private DatabaseReference isOnlineRef;
    private DatabaseReference myConnectionsRef;
    /**
     * Kept so that onDestroy can detach the same instance. It is null until the first onResume.
     */
    private ValueEventListener connectedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize Google Sign-In
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();
        // Initialize Firebase Authorization
        mFirebaseAuth = FirebaseAuth.getInstance();
        mFirebaseUser = mFirebaseAuth.getCurrentUser();
        // With no user, the screen hands off to sign-in and returns, so nothing below runs and the
        // database and presence fields stay null.
        if (mFirebaseUser == null) {
            // Not signed in, launch the Sign In activity
            startActivity(new Intent(this, SignInActivity.class));
            finish();
            return;
        } else {
            // User is signed in

            // Continue load Firebase
            globalDatabaseReference = FirebaseDatabase.getInstance().getReference();
            getConfig();

            // Track presence only for a player that already has a profile
            if (!(mFirebaseUser == null) && !mFirebaseUser.equals("")) {
                // This one-time read decides whether presence is tracked. Only a stored Player
                // with a non-null name calls initReferences. If the read comes back after a
                // connect event has already fired, that event writes nothing, and presence is
                // written on the next reconnect.
                getOnlinePlayerReference().addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Player player = dataSnapshot.getValue(Player.class);
                                if (player != null && player.getName() != null) {
                                    initReferences();
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
            } else {
                lastOnlineRef = null;
                isOnlineRef = null;
                myConnectionsRef = null;
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // .info/connected is the database's own connection flag. It fires on every connect and
        // reconnect, so presence is written again after each drop. One listener serves the screen
        // from its first resume until it is destroyed.
        if (connectedListener == null) connectedListener = FirebaseDatabase.getInstance().getReference(".info/connected").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    if (myConnectionsRef != null) {
                        // Each connect adds a fresh push key set to true, and the server deletes
                        // it when this client drops. Several live connections of one player
                        // therefore show as several entries.
                        DatabaseReference con = myConnectionsRef.push();
                        con.onDisconnect().removeValue();
                        con.setValue(Boolean.TRUE);
                    }
                    if (isOnlineRef != null) {
                        // The flag is 1 while connected, and the server writes 0 once this
                        // client's connection is lost.
                        isOnlineRef.setValue(1);
                        isOnlineRef.onDisconnect().setValue(0);
                    }
                    if (lastOnlineRef != null) {
                        // Only the disconnect time is stored, and the server supplies its own
                        // clock value when the connection drops.
                        lastOnlineRef.onDisconnect().setValue(ServerValue.TIMESTAMP);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.w("TAG", "Listener was cancelled at .info/connected");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // removeEventListener needs the very instance that was added. The null check covers a
        // screen destroyed before its first resume.
        if (connectedListener != null) {
            FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectedListener);
        }
        super.onDestroy();
    }

    /**
     * Paths resolve to online-players-1/<sub-collection>/<uid>/lastOnline and so on. They use
     * getUid, so they must be built after mFirebaseUser is set.
     */
    public void initReferences(){
        lastOnlineRef = getOnlinePlayerReference().child("lastOnline");
        isOnlineRef = getOnlinePlayerReference().child("isUserOnlineInt");
        myConnectionsRef = getOnlinePlayerReference().child("connections");
    }

    public void getConfig() {
        // Get Remote Config instance.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();

        // Set default Remote Config parameter values.
        Map<String, Object> remoteConfigDefaults = new HashMap<>();
        // The default "34" equals the local value compared in fetchConfig. With no remote value
        // the check matches and no dialog appears.
        remoteConfigDefaults.put("version_code", String.valueOf(34));

        // Both setters are asynchronous and are not awaited before fetchConfig starts.
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.setDefaultsAsync(remoteConfigDefaults);

        fetchConfig();
    }

    public void fetchConfig() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // 3600 seconds is the minimum fetch interval (set in getConfig). A cached config younger
        // than one hour is reused without a network call. Success comes once the fetched values
        // are activated, so the version read below is the fetched one.
        mFirebaseRemoteConfig.fetchAndActivate().addOnSuccessListener(new OnSuccessListener<Boolean>() {
            @Override
            public void onSuccess(Boolean activated) {
                String versionRemote = mFirebaseRemoteConfig.getString("version_code");
                // The comparison is by string. Example: a remote "35" differs from "34" and shows
                // the dialog, while "34" or the default shows nothing.
                if ((versionRemote != null) && !String.valueOf(34).equals(versionRemote)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseFirebaseActivity.this);
                    // Back and outside taps cannot dismiss the dialog, so the user must choose
                    // Update App or Later.
                    builder.setMessage("Your app version is outdated").setCancelable(false)
                            .setPositiveButton("Update App", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    final String appPackageName = getPackageName();
                                    try {
                                        // The store app's market: scheme is tried first. If no app
                                        // handles it, the web page for the same package id opens
                                        // instead, and the screen finishes in either case.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                    finish();
                                }
                            })
                            .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    // The fetch result may arrive after the screen has begun finishing, and in
                    // that case the dialog is not shown.
                    if (!BaseFirebaseActivity.this.isFinishing()) {
                        //show dialog
                        alert.show();
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.w(getClass().getName(), "Error fetching config: " + e.getMessage());
            }
        });
    }

    public void sendFriendRequest(FriendRequest friendRequest) {
        // The push key comes from FRIENDS_REQUESTS_COMMON but becomes the request id in all three
        // paths. This links the receiver's incoming index, the creator's outgoing index and the
        // shared record by one key.
        String keyPush = globalDatabaseReference.child("FRIENDS_REQUESTS_COMMON").push().getKey();
        friendRequest.setId(keyPush);

        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/FRIENDS_REQUESTS_INCOME/" + friendRequest.getReceiver() + "/" + keyPush, true);
        childUpdates.put("/FRIENDS_REQUESTS_OUTCOME/" + friendRequest.getCreator() + "/" + keyPush, true);
        childUpdates.put("/FRIENDS_REQUESTS_COMMON/" + keyPush, friendRequest);
        // A single updateChildren writes all three paths together, so either every entry appears
        // or none does.
        globalDatabaseReference.updateChildren(childUpdates);
    }

    public void cancelFriendRequest(FriendRequest friendRequest) {
        // The shared record is kept with status CANCELLED. Both index entries are set to false
        // rather than removed, so readers see the key with a false value.
        friendRequest.setStatus(FriendRequestStatus.CANCELLED);
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/FRIENDS_REQUESTS_COMMON/" + friendRequest.getId(), friendRequest);
        childUpdates.put("/FRIENDS_REQUESTS_INCOME/" + friendRequest.getReceiver() + "/" + friendRequest.getId(), false);
        childUpdates.put("/FRIENDS_REQUESTS_OUTCOME/" + friendRequest.getCreator() + "/" + friendRequest.getId(), false);
        globalDatabaseReference.updateChildren(childUpdates);
    }

    /**
     * Makes the same index changes as cancel and also adds a friend entry in each direction:
     * creator under receiver and receiver under creator, all in one update.
     */
    public void acceptFriendRequest(FriendRequest friendRequest) {
        friendRequest.setStatus(FriendRequestStatus.ACCEPTED);
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/FRIENDS_REQUESTS_COMMON/" + friendRequest.getId(), friendRequest);
        childUpdates.put("/FRIENDS_REQUESTS_INCOME/" + friendRequest.getReceiver() + "/" + friendRequest.getId(), false);
        childUpdates.put("/FRIENDS_REQUESTS_OUTCOME/" + friendRequest.getCreator() + "/" + friendRequest.getId(), false);

        //add friend to list
        childUpdates.put("/COLLECTION_FRIENDS/" + friendRequest.getCreator() + "/" + friendRequest.getReceiver(), true);
        childUpdates.put("/COLLECTION_FRIENDS/" + friendRequest.getReceiver() + "/" + friendRequest.getCreator(), true);

        globalDatabaseReference.updateChildren(childUpdates);
    }

    public String getUid() {
        // Returns an empty string, not null, when no user is signed in.
        return mFirebaseUser == null ? "" : mFirebaseUser.getUid();
    }

    public DatabaseReference getOnlinePlayerReference() {
        // This is the node that getCurrentPlayerCollectionURL names as a string path and whose
        // parent getPlayersQuery lists.
        return globalDatabaseReference.child("online-players-1").child(Constants.getSubCollection()).child(getUid());
    }

    public DatabaseReference getOnlinePlayerReference(String playerUid) {
        return globalDatabaseReference.child("online-players-1").child(Constants.getSubCollection()).child(playerUid);
    }

    public DatabaseReference getGlobalPlayerReference(String playerUid) {
        return globalDatabaseReference.child("COLLECTION_PLAYERS_COMMON").child(playerUid);
    }

    public DatabaseReference getGlobalFriendsReference(String playerUid) {
        return globalDatabaseReference.child("COLLECTION_FRIENDS").child(playerUid);
    }


    public DatabaseReference getGlobalDatabaseReference() {
        return globalDatabaseReference;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(getClass().getName(), "onConnectionFailed:" + connectionResult);
        Toast.makeText(this, "Google Play Services error.", Toast.LENGTH_SHORT).show();
    }

    public Query getPlayersQuery() {
        // Covers every online-player entry in the sub-collection chosen by
        // Constants.getSubCollection.
        return globalDatabaseReference.child("online-players-1").child(Constants.getSubCollection());
    }

    public String getCurrentPlayerCollectionURL() {
        return "/online-players-1/" + Constants.getSubCollection() + "/" + getUid();
    }

    /**
     * Writes one Player to two places: the online node of the signed-in uid and the common players
     * node keyed by p.getUid(). The two keys match only when p is the signed-in player.
     */
    public void registerOnlineUser(Player p) {
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put(getCurrentPlayerCollectionURL(), p);
        getGlobalDatabaseReference().updateChildren(childUpdates);
        getGlobalPlayerReference(p.getUid()).setValue(p);
    }

    public void unregisterOnlineUser(Player p) {
        // A null player is ignored. Otherwise it is marked offline and the whole record is
        // rewritten in both places.
        if(p != null) {
            p.setOnline(false);
            Map<String, Object> childUpdates = new HashMap<>();
            childUpdates.put(getCurrentPlayerCollectionURL(), p);
            getGlobalDatabaseReference().updateChildren(childUpdates);
            getGlobalPlayerReference(p.getUid()).setValue(p);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Returning true ends handling of the toolbar home button, and nothing else happens
            // for it here.
            case android.R.id.home:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    public void openMessagesActivity() {
        startActivity(new Intent(this, MessagesActivity.class));
    }

    protected void openProfile(String profileUid) {
        Intent profileIntent = new Intent(this, ProfileActivity.class);
        // The uid travels under the extra key EXTRA_PROFILE_ID, and the receiving screen must read
        // that same key.
        profileIntent.putExtra("EXTRA_PROFILE_ID", profileUid);
        startActivity(profileIntent);
    }

    protected void sendNotification(String type, String uid, String message) {
        // Looks up the receiver's online node for a push token. With no stored player or no token,
        // nothing is sent and nothing is logged.
        getOnlinePlayerReference(uid).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Player player = dataSnapshot.getValue(Player.class);
                        if (player != null) {
                            String token = player.getToken();
                            if (token != null) {
                                // Retrofit requires the base URL to end with "/". A new client is
                                // built for every message. The system property "fcm.url" points it
                                // at another server.
                                Retrofit retrofit = new Retrofit.Builder()
                                        .baseUrl(System.getProperty("fcm.url", Constants.URL_FCM))
                                        .addConverterFactory(GsonConverterFactory.create())
                                        .build();
                                PostMessageService service = retrofit.create(PostMessageService.class);
                                // The body addresses the receiver's token and carries type and
                                // message as data fields.
                                Call<FcmNotificationResponse> call = service.sendMessage(
                                        new FcmData()
                                                .setTo(token)
                                                .setData(new FcmData.FcmInner()
                                                        .setType(type)
                                                        .setMessage(message)
                                                ));
                                // enqueue runs the request in the background and answers through
                                // this callback. Refusals and failures are only logged.
                                call.enqueue(new Callback<FcmNotificationResponse>() {
                                    @Override
                                    public void onResponse(Call<FcmNotificationResponse> call, Response<FcmNotificationResponse> response) {
                                        response.message().equals(null);
                                        if (!response.isSuccessful()) {
                                            Log.w(BaseFirebaseActivity.class.getName(), "Push message refused: " + response.code());
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<FcmNotificationResponse> call, Throwable t) {
                                        Log.w(BaseFirebaseActivity.class.getName(), "Push message not sent", t);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.w(BaseFirebaseActivity.class.getName(), "loadPost:onCancelled", databaseError.toException());
                    }
                });
    }

    /**
     * This method does nothing in this class.
     */
    public void updateTitle(){

    }
}
