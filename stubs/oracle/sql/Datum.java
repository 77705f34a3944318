// Stand-in for Oracle JDBC's oracle.sql.Datum: a value held as its bytes.
package oracle.sql;

public abstract class Datum {
    private final byte[] bytes;

    protected Datum(byte[] bytes) {
        this.bytes = bytes;
    }

    // the held array itself
    public byte[] shareBytes() {
        return bytes;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
