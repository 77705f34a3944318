// Stand-in for Oracle JDBC's oracle.sql.BINARY_DOUBLE: its bytes, uninterpreted.
package oracle.sql;

public class BINARY_DOUBLE extends Datum {
    public BINARY_DOUBLE(byte[] bytes) {
        super(bytes);
    }
}
