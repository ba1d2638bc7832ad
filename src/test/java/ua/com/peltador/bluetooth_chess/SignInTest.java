/*
 * Drives sign-in and sign-out through the real screens. A signed-out main menu sends the user to
 * the sign-in screen, a guest or Google sign-in returns to the menu, and the menu then publishes
 * the player. Robolectric does not launch started activities, so each expected screen is checked
 * from the recorded intent and then built by hand. Player records are read with StartTest's
 * onlinePlayer, and the saved username with its store.
 */
package ua.com.peltador.bluetooth_chess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.peltador.bluetooth_chess.utils.Constants.*;
import static ua.com.peltador.bluetooth_chess.StartTest.*;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import java.util.HashSet;
import ua.com.peltador.bluetooth_chess.ui.auth.SignInActivity;
import ua.com.peltador.bluetooth_chess.ui.main.MainActivity;

@RunWith(AppTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() {
        // Each test starts signed out, with an empty database.
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().removeValue();
    }

    @After
    public void tearDown() {
        FirebaseApp.clearInstancesForTest();
    }

    // opens the main menu signed out, and signs in as a guest from the sign-in screen it leads to
    private static MainActivity signInAsGuest() {
        MainActivity signedOut = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SignInActivity.class.getName(), startedScreen(shadowOf(signedOut)));
        // Without a user, the menu finishes itself after handing over.
        assertTrue(signedOut.isFinishing());

        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.guestSignInButton).performClick();
        // Drains the main looper so the guest button's posted work finishes before the started
        // screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), startedScreen(shadowOf(signIn)));
        assertTrue(signIn.isFinishing());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void guestSignsInAndOutThenAnotherGuestGetsAnotherUid() {
        MainActivity main = signInAsGuest();
        String first = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // A guest is published under the ANONYMOUS name.
        assertEquals(ANONYMOUS, onlinePlayer(first).get("name"));

        main.findViewById(R.id.signOutButton).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Signing out also resets the saved username to an empty string.
        assertEquals("", store().getUsername());
        assertEquals(SignInActivity.class.getName(), startedScreen(shadowOf(main)));
        assertTrue(main.isFinishing());

        signInAsGuest();
        // Each guest sign-in yields a new uid, so the second guest gets its own player record.
        assertNotEquals(first, FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void googleSignInKeepsTheAccountNameAndPhoto() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.googleSignInButton).performClick();
        Intent google = shadowOf(signIn).getNextStartedActivityForResult().intent;

        // Google's answer, whose id token names the user
        String claims = "{\"sub\":\"42\",\"name\":\"Ann\",\"picture\":\"https://example.com/ann.png\"}";
        // The token has three dot-separated parts, the middle one being the claims as URL-safe
        // Base64 without line breaks. AuthCredential reads only that middle part.
        String idToken = "h." + Base64.encodeToString(claims.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP) + ".s";
        GoogleSignInAccount account = GoogleSignInAccount.zaa("42", idToken, null, "Ann", null, null, null, 0L,
                "42", new HashSet<>());
        // Delivers RESULT_OK for the captured intent, with the account under the
        // googleSignInAccount extra.
        shadowOf(signIn).receiveResult(google, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), startedScreen(shadowOf(signIn)));
        assertEquals("Ann", store().getUsername());

        Robolectric.buildActivity(MainActivity.class).setup();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The avatar published for the player is the URL from the token's picture claim.
        assertEquals("https://example.com/ann.png", onlinePlayer(uid).get("avatar"));
    }
}
