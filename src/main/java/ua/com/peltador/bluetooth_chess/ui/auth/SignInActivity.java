package ua.com.peltador.bluetooth_chess.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.Arrays;

import ua.com.peltador.bluetooth_chess.R;
import ua.com.peltador.bluetooth_chess.ui.main.MainActivity;
import ua.com.peltador.bluetooth_chess.utils.Constants;
import ua.com.peltador.bluetooth_chess.utils.LocalCredentialStore;

/**
 * Signs in to Firebase with Google, Facebook or as a guest, keeps the user's name and opens the
 * main menu.
 */
public class SignInActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener,
        View.OnClickListener {
    private static final int RC_SIGN_IN = 9001;

    private GoogleApiClient mGoogleApiClient;
    private CallbackManager mCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        findViewById(R.id.googleSignInButton).setOnClickListener(this);
        findViewById(R.id.facebookSignInButton).setOnClickListener(this);
        findViewById(R.id.guestSignInButton).setOnClickListener(this);

        // The id token is what Firebase takes as the Google credential
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .build();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The profile may not be loaded yet; then the guest name is kept
                Profile profile = Profile.getCurrentProfile();
                firebaseSignIn(Constants.LOGIN_TYPE_FACEBOOK, FirebaseAuth.getInstance().signInWithCredential(
                        FacebookAuthProvider.getCredential(loginResult.getAccessToken().getToken())),
                        profile == null ? null : profile.getName());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                Log.w(Constants.LOGIN_TYPE_FACEBOOK, exception);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.googleSignInButton:
                startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), RC_SIGN_IN);
                break;
            case R.id.facebookSignInButton:
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
                break;
            case R.id.guestSignInButton:
                firebaseSignIn(Constants.LOGIN_TYPE_ANONYMOUS, FirebaseAuth.getInstance().signInAnonymously(), null);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                firebaseSignIn(Constants.LOGIN_TYPE_GOOGLE, FirebaseAuth.getInstance().signInWithCredential(
                        GoogleAuthProvider.getCredential(account.getIdToken(), null)), account.getDisplayName());
            } else {
                Log.w(Constants.LOGIN_TYPE_GOOGLE, "Google sign in failed: " + result.getStatus());
            }
        } else {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Keeps the name (Constants.ANONYMOUS when there is none) and opens the main menu once Firebase
     * has signed the user in.
     */
    private void firebaseSignIn(final String loginType, Task<AuthResult> signIn, final String name) {
        signIn.addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                    Log.w(loginType, "Firebase sign in failed", task.getException());
                    Toast.makeText(SignInActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                    return;
                }
                new LocalCredentialStore(PreferenceManager.getDefaultSharedPreferences(SignInActivity.this))
                        .saveUsername(name != null ? name : Constants.ANONYMOUS);
                startActivity(new Intent(SignInActivity.this, MainActivity.class));
                finish();
            }
        });
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(getClass().getName(), "onConnectionFailed:" + connectionResult);
        Toast.makeText(this, "Google Play Services error.", Toast.LENGTH_SHORT).show();
    }
}
