// Stand-in for Firebase Authentication, which no registry here serves: signs in on the device, with no accounts
// server. A guest gets a new random uid each time; a credential always gives the same uid for the same account.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser user;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return user;
    }

    public Task<AuthResult> signInAnonymously() {
        return signIn(new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), null, null, true));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return signIn(credential.toUser());
    }

    public void signOut() {
        user = null;
    }

    private Task<AuthResult> signIn(FirebaseUser signedIn) {
        user = signedIn;
        return Tasks.<AuthResult>forResult(() -> signedIn);
    }
}
