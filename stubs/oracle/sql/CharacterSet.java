// Stand-in for Oracle JDBC's oracle.sql.CharacterSet: only the Oracle character set id.
package oracle.sql;

public class CharacterSet {
    final int id;

    private CharacterSet(int id) {
        this.id = id;
    }

    public static CharacterSet make(int id) {
        return new CharacterSet(id);
    }
}
