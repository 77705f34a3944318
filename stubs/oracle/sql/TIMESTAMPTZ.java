// Stand-in for Oracle JDBC's oracle.sql.TIMESTAMPTZ: its bytes, uninterpreted.
package oracle.sql;

public class TIMESTAMPTZ extends Datum {
    public TIMESTAMPTZ(byte[] bytes) {
        super(bytes);
    }
}
