package ua.com.peltador.bluetooth_chess.data.models;

import java.util.HashMap;
import java.util.Map;

/**
 * A player as stored under the online list and COLLECTION_PLAYERS_COMMON. Players are equal by
 * uid, so list lookups find a player again from a fresh snapshot.
 */
public class Player {
    private String uid;
    private String name;
    private String avatar;
    private String token;
    private Boolean online = false;
    private Integer isUserOnlineInt;
    private Long lastOnline;
    // Game requests to this player, keyed by the asking player's uid.
    public Map<String, String> asks = new HashMap<>();
    // Unread messages from this player: shown in the messages strip, never stored.
    private transient boolean incomeMessages;

    public Player() {
    }

    public Player(String uid, String name, String avatar, String token, Boolean online, Integer isUserOnlineInt) {
        this.uid = uid;
        this.name = name;
        this.avatar = avatar;
        this.token = token;
        this.online = online;
        this.isUserOnlineInt = isUserOnlineInt;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getToken() {
        return token;
    }

    public Boolean getOnline() {
        return online;
    }

    public void setOnline(Boolean online) {
        this.online = online;
    }

    public boolean hasIncomeMessages() {
        return incomeMessages;
    }

    public void setIncomeMessages(boolean incomeMessages) {
        this.incomeMessages = incomeMessages;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Player player = (Player) o;
        return uid != null ? uid.equals(player.uid) : player.uid == null;
    }

    @Override
    public int hashCode() {
        return uid != null ? uid.hashCode() : 0;
    }
}
