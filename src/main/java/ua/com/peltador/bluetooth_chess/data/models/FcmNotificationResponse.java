package ua.com.peltador.bluetooth_chess.data.models;

/**
 * Answer of FCM's legacy send endpoint: how many of the targeted devices took the message.
 */
public class FcmNotificationResponse {
    private Long multicast_id;
    private Integer success;
    private Integer failure;
}
