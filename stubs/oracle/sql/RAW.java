// Stand-in for Oracle JDBC's oracle.sql.RAW: its bytes, uninterpreted.
package oracle.sql;

public class RAW extends Datum {
    public RAW(byte[] bytes) {
        super(bytes);
    }
}
