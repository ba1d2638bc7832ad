package ua.com.peltador.bluetooth_chess.ui.main.game.online.callbacks;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.peltador.bluetooth_chess.data.models.User;

/**
 * Turns the Graph API "me" answer into a User and hands it on. An answer without a user (an
 * error) is dropped.
 */
public class GetUserCallback {

    public interface IGetUserResponse {
        void onCompleted(User user);
    }

    private IGetUserResponse mGetUserResponse;
    private GraphRequest.Callback mCallback;

    public GetUserCallback(final IGetUserResponse getUserResponse) {
        mGetUserResponse = getUserResponse;
        mCallback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject userObj = response.getJSONObject();
                if (userObj == null) {
                    return;
                }
                try {
                    mGetUserResponse.onCompleted(jsonToUser(userObj));
                } catch (JSONException e) {
                    // an answer without the asked fields
                }
            }
        };
    }

    private User jsonToUser(JSONObject user) throws JSONException {
        // "picture" answers as {"data": {"url": ...}}
        String photoURL = user.getJSONObject("picture").getJSONObject("data").getString("url");
        return new User(user.getString("id"), user.getString("name"), user.optString("email", null), photoURL);
    }

    public GraphRequest.Callback getCallback() {
        return mCallback;
    }
}
