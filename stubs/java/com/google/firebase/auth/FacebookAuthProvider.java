// Stand-in for Firebase Authentication (see FirebaseAuth): Facebook login credentials.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential("facebook.com", accessToken);
    }
}
