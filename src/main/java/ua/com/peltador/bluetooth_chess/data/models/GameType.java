/*
 * Lists the three kinds of game: local, Bluetooth and online.
 */
package ua.com.peltador.bluetooth_chess.data.models;

public enum GameType {
    LOCAL_GAME,
    BLUETOOTH_GAME,
    ONLINE_GAME,
}
