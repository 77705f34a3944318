// Stand-in for Oracle JDBC's oracle.sql.BINARY_FLOAT: its bytes, uninterpreted.
package oracle.sql;

public class BINARY_FLOAT extends Datum {
    public BINARY_FLOAT(byte[] bytes) {
        super(bytes);
    }
}
