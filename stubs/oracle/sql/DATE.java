// Stand-in for Oracle JDBC's oracle.sql.DATE: its bytes, uninterpreted.
package oracle.sql;

public class DATE extends Datum {
    public DATE(byte[] bytes) {
        super(bytes);
    }
}
