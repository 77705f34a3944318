/*
 * A checked exception carrying a message and an optional cause, both passed straight to Exception.
 */
package oracle.streams;

public class StreamsException extends Exception {
    public StreamsException(String message) {
        super(message);
    }

    public StreamsException(String message, Throwable cause) {
        super(message, cause);
    }
}
