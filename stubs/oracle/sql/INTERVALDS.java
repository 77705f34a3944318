// Stand-in for Oracle JDBC's oracle.sql.INTERVALDS: its bytes, uninterpreted.
package oracle.sql;

public class INTERVALDS extends Datum {
    public INTERVALDS(byte[] bytes) {
        super(bytes);
    }
}
