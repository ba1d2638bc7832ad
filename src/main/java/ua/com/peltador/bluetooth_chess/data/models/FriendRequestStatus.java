/*
 * Lists the four states a friend request can be in.
 */
package ua.com.peltador.bluetooth_chess.data.models;

import java.io.Serializable;

public enum FriendRequestStatus implements Serializable{
    WAITING,
    ACCEPTED,
    DECLINED,
    CANCELLED
}
