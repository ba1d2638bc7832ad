package ua.com.peltador.bluetooth_chess.data.models;

/**
 * The Facebook user that the Graph API "me" request answers with.
 */
public class User {
    private String id;
    private String name;
    private String email;
    private String photoURL;

    public User(String id, String name, String email, String photoURL) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.photoURL = photoURL;
    }

    public String getPhotoURL() {
        return photoURL;
    }
}
