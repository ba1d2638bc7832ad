/*
 * Stores one game as a Sugar ORM record, so instances can be saved to and loaded from the app's
 * SQLite database, and can also be Java-serialized. It keeps the board as a string, the move count
 * and notation, start and finish timestamps, a winner code, the game type and the local player's
 * color flag. wonGame compares the winner code with the color flag.
 */
package ua.com.peltador.bluetooth_chess.data.models;

import com.orm.SugarRecord;

import java.io.Serializable;

public class SavedGame extends SugarRecord<SavedGame> implements Serializable {

    private String serializableDesk;
    private Integer movesCount;
    private Long dateTimeFinished;
    private Long dateTimeStarted;
    private String movesNotation;
    private Integer winner;
    private GameType gameType;
    private Boolean localPlayerColor;

    public String getSerializableDesk() {
        return serializableDesk;
    }

    public void setSerializableDesk(String serializableDesk) {
        this.serializableDesk = serializableDesk;
    }

    public Integer getMovesCount() {
        return movesCount;
    }

    public void setMovesCount(Integer movesCount) {
        this.movesCount = movesCount;
    }

    public Long getDateTimeFinished() {
        return dateTimeFinished;
    }

    public void setDateTimeFinished(Long dateTimeFinished) {
        this.dateTimeFinished = dateTimeFinished;
    }

    public Long getDateTimeStarted() {
        return dateTimeStarted;
    }

    public void setDateTimeStarted(Long dateTimeStarted) {
        this.dateTimeStarted = dateTimeStarted;
    }

    public String getMovesNotation() {
        return movesNotation;
    }

    public void setMovesNotation(String movesNotation) {
        this.movesNotation = movesNotation;
    }

    public Integer getWinner() {
        return winner;
    }

    public void setWinner(Integer winner) {
        this.winner = winner;
    }

    public GameType getGameType() {
        return gameType;
    }

    public void setGameType(GameType gameType) {
        this.gameType = gameType;
    }

    public Boolean getLocalPlayerColor() {
        return localPlayerColor;
    }

    public void setLocalPlayerColor(Boolean localPlayerColor) {
        this.localPlayerColor = localPlayerColor;
    }

    /**
     * Returns true when the winner code matches the local color: a false color needs winner 0, and
     * a true color needs winner 1. For example, color true with winner 0 gives false. A null color
     * or a null winner throws a NullPointerException, because equals is called on the value each
     * getter returns.
     */
    public boolean wonGame() {
        if (getLocalPlayerColor().equals(false)) {
            return getWinner().equals(0);
        } else if (getLocalPlayerColor().equals(true)) {
            return getWinner().equals(1);
        }
        return false;
    }
}
