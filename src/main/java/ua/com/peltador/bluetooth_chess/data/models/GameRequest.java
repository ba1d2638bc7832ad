package ua.com.peltador.bluetooth_chess.data.models;

/**
 * A request to play, written under INCOME_REQUESTS of the asked player and OUTCOME_REQUESTS of
 * its creator with the same uid. Requests are equal by uid.
 */
public class GameRequest {
    private String uid;
    private String creatorId;
    private Boolean submitted;
    private Long creationTime;
    private String name;
    private String avatar;

    public GameRequest() {
    }

    public GameRequest(String uid, String creatorId, Boolean submitted, Long time) {
        this.uid = uid;
        this.creatorId = creatorId;
        this.submitted = submitted;
        this.creationTime = time;
    }

    public String getUid() {
        return uid;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public Boolean getSubmitted() {
        return submitted;
    }

    public void setSubmitted(Boolean submitted) {
        this.submitted = submitted;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GameRequest that = (GameRequest) o;
        return uid != null ? uid.equals(that.uid) : that.uid == null;
    }

    @Override
    public int hashCode() {
        return uid != null ? uid.hashCode() : 0;
    }
}
