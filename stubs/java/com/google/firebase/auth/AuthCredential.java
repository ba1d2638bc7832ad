// Stand-in for Firebase Authentication (see FirebaseAuth): a provider's token. An ID token (a JWT, as Google's is)
// names the account ("sub") and may carry "name" and "picture"; any other token stands for the account itself.
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AuthCredential {
    private final String provider;
    private final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }

    FirebaseUser toUser() {
        JsonObject claims = claims();
        String account = claims.has("sub") ? claims.get("sub").getAsString() : token;
        String uid = UUID.nameUUIDFromBytes((provider + ":" + account).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        JsonElement name = claims.get("name"), picture = claims.get("picture");
        return new FirebaseUser(uid, name == null ? null : name.getAsString(),
                picture == null ? null : Uri.parse(picture.getAsString()), false);
    }

    private JsonObject claims() {
        String[] parts = token.split("\\.");
        try {
            JsonElement payload = JsonParser.parseString(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
            return payload.getAsJsonObject();
        } catch (RuntimeException notJwt) {
            return new JsonObject();
        }
    }
}
