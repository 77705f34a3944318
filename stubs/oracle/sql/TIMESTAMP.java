// Stand-in for Oracle JDBC's oracle.sql.TIMESTAMP: its bytes, uninterpreted.
package oracle.sql;

public class TIMESTAMP extends Datum {
    public TIMESTAMP(byte[] bytes) {
        super(bytes);
    }
}
