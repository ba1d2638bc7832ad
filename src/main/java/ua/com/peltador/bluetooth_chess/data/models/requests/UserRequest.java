package ua.com.peltador.bluetooth_chess.data.models.requests;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;

/**
 * Asks Facebook's Graph API for the signed-in user ("me"); the answer goes to the callback.
 */
public class UserRequest {
    private static final String ME_ENDPOINT = "me";

    public static void makeUserRequest(GraphRequest.Callback callback) {
        Bundle params = new Bundle();
        params.putString("fields", "id,name,email,picture");
        new GraphRequest(AccessToken.getCurrentAccessToken(), ME_ENDPOINT, params, HttpMethod.GET, callback)
                .executeAsync();
    }
}
