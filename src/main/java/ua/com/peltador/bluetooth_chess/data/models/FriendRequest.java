/*
 * Describes a friend request between a creator and a receiver, with an id, a creation timestamp, a
 * status and an attached player. It can be passed between Android components as a Parcelable or
 * stored through Java serialization. The parcel form carries only the id, creation date, creator
 * and receiver, so status and player are null after a parcel round trip. Equality and hash code
 * depend on the id alone, so two requests with the same id match in sets and maps even when their
 * other fields differ.
 */
package ua.com.peltador.bluetooth_chess.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class FriendRequest implements Serializable, Parcelable {

    public static final Creator<FriendRequest> CREATOR = new Creator<FriendRequest>() {
        @Override
        public FriendRequest createFromParcel(Parcel in) {
            return new FriendRequest(in);
        }

        @Override
        public FriendRequest[] newArray(int size) {
            return new FriendRequest[size];
        }
    };

    private String id;
    private Long creationDate;
    private String creator;
    private String receiver;
    private FriendRequestStatus status;

    private Player player;

    public FriendRequest() {
        super();
    }

    protected FriendRequest(Parcel in) {
        id = in.readString();
        // A marker byte comes before the date because a nullable Long cannot be written directly:
        // 0 means null, and any other value means a long follows.
        if (in.readByte() == 0) {
            creationDate = null;
        } else {
            creationDate = in.readLong();
        }
        creator = in.readString();
        receiver = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        // Writes the null marker that the Parcel constructor reads back; the field order here must
        // match that constructor exactly.
        if (creationDate == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(creationDate);
        }
        dest.writeString(creator);
        dest.writeString(receiver);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public FriendRequest setId(String id) {
        this.id = id;
        return this;
    }

    public Long getCreationDate() {
        return creationDate;
    }

    public FriendRequest setCreationDate(Long creationDate) {
        this.creationDate = creationDate;
        return this;
    }

    public String getCreator() {
        return creator;
    }

    public FriendRequest setCreator(String creator) {
        this.creator = creator;
        return this;
    }

    public String getReceiver() {
        return receiver;
    }

    public FriendRequest setReceiver(String receiver) {
        this.receiver = receiver;
        return this;
    }

    public FriendRequestStatus getStatus() {
        return status;
    }

    public FriendRequest setStatus(FriendRequestStatus status) {
        this.status = status;
        return this;
    }

    public Player getPlayer() {
        return player;
    }

    public FriendRequest setPlayer(Player player) {
        this.player = player;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FriendRequest that = (FriendRequest) o;

        // Two requests whose ids are both null also compare equal.
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        // Uses 0 for a null id, which stays consistent with equals treating null ids as equal.
        return id != null ? id.hashCode() : 0;
    }
}
