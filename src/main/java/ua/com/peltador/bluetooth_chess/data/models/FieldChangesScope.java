/*
 * Declares an empty class with no fields or methods.
 */
package ua.com.peltador.bluetooth_chess.data.models;

public class FieldChangesScope {
}
