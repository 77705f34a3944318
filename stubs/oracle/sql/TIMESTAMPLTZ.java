// Stand-in for Oracle JDBC's oracle.sql.TIMESTAMPLTZ: its bytes, uninterpreted.
package oracle.sql;

public class TIMESTAMPLTZ extends Datum {
    public TIMESTAMPLTZ(byte[] bytes) {
        super(bytes);
    }
}
