// Stand-in for Firebase Authentication (see FirebaseAuth): the signed-in user.
package com.google.firebase.auth;

import android.net.Uri;

/**
 * Unlike Firebase's abstract FirebaseUser, this class holds just four fixed values, with no email
 * or provider data.
 */
public class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final Uri photoUrl;
    private final boolean anonymous;

    FirebaseUser(String uid, String displayName, Uri photoUrl, boolean anonymous) {
        this.uid = uid;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.anonymous = anonymous;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public boolean isAnonymous() {
        return anonymous;
    }
}
