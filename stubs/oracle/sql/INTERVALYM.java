// Stand-in for Oracle JDBC's oracle.sql.INTERVALYM: its bytes, uninterpreted.
package oracle.sql;

public class INTERVALYM extends Datum {
    public INTERVALYM(byte[] bytes) {
        super(bytes);
    }
}
